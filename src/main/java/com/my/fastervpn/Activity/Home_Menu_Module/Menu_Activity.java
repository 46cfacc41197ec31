/*
 * Settings menu screen that wires six buttons and a close icon to navigation: account, about,
 * privacy policy and proxy apps open through NavigationUtil, share opens the app's store page, and
 * the login button's label follows Setting.isLogged.
 */
package com.my.fastervpn.Activity.Home_Menu_Module;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.my.fastervpn.Methods.Methods;
import com.my.fastervpn.R;
import com.my.fastervpn.SharedPref.Setting;
import com.my.fastervpn.utils.NavigationUtil;

public class Menu_Activity extends AppCompatActivity {

    Button btnMyAccount, btnAboutUs, btnPrivacyPolicy, btnShare, btnProxyApps, btnLogin;
    ImageView backBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        backBtn = findViewById(R.id.cross_icon);
        btnMyAccount = findViewById(R.id.myAccount);
        btnShare = findViewById(R.id.ic_share);
        btnAboutUs = findViewById(R.id.aboutUs);
        btnPrivacyPolicy = findViewById(R.id.privacyPolicy);
        btnProxyApps = findViewById(R.id.adinfoButton);
        btnLogin = findViewById(R.id.nav_login);

        // Read once in onCreate, so the label shows the login state from when the screen was
        // built, not after a later login or logout.
        if (Setting.isLogged) {
            btnLogin.setText("LOGOUT");
        } else {
            btnLogin.setText("LOGIN");
        }

        backBtn.setOnClickListener(v -> onBackPressed());
        btnMyAccount.setOnClickListener(v -> NavigationUtil.ProfileActivity(this));
        btnShare.setOnClickListener(v -> {
            String packageName = getPackageName();
            // Built from the running package name, so the target page follows the installed
            // application id with no code edits.
            final String link = "http://play.google.com/store/apps/details?id=" + packageName;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        });
        btnAboutUs.setOnClickListener(v -> NavigationUtil.AboutActivity(this));
        btnPrivacyPolicy.setOnClickListener(v -> NavigationUtil.PrivacyPolicyActivity(this));
        btnProxyApps.setOnClickListener(v -> NavigationUtil.ProxyAppsActivity(this));
        // A Methods instance is created with this activity just before the static clickLogin call;
        // the instance itself is not kept.
        btnLogin.setOnClickListener(v -> { new Methods(this); Methods.clickLogin(); });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
