package com.my.fastervpn.Activity.Splash_Module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.my.fastervpn.Activity.Home_Menu_Module.Home_Menu;
import com.my.fastervpn.Background_Service.Api_Response_Service;
import com.my.fastervpn.Methods.Methods;
import com.my.fastervpn.R;
import com.my.fastervpn.SharedPref.Setting;
import com.my.fastervpn.SharedPref.SharedPref;
import com.my.fastervpn.asyncTask.LoadAbout;
import com.my.fastervpn.asyncTask.LoadProfile;
import com.my.fastervpn.interfaces.AboutListener;
import com.my.fastervpn.interfaces.SuccessListener;

/**
 * The launcher: loads the app data, starts the server fetch, logs in again when auto-login is on,
 * and opens the home screen once the servers came or after a short wait.
 */
public class Splash extends AppCompatActivity {

    /**
     * The cache of the server list and the best server that shared_prefrence reads and writes. It
     * is a file of its own, apart from "DATA".
     */
    public static SharedPreferences globalSharedPreferences;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        globalSharedPreferences = getSharedPreferences("GLOBAL_CACHE", MODE_PRIVATE);

        new LoadAbout(this, new AboutListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(String success, String verifyStatus, String message) {

            }
        }).execute();

        SharedPref sharedPref = new SharedPref(this);
        if (sharedPref.getIsAutoLogin()) {
            autoLogin(sharedPref);
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(serversReceiver, new IntentFilter("free_servers"));
        startService(new Intent(this, Api_Response_Service.class).putExtra("user_case", 1));
        // When the fetch fails no broadcast comes, and the home screen shows the cached list.
        handler.postDelayed(this::openHome, 10000);
    }

    private void autoLogin(SharedPref sharedPref) {
        new LoadProfile(new SuccessListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(String success, String verifyStatus, String message) {
                // LoadProfile has put the user of the reply into Setting.itemUser.
                if (success.equals("1") && verifyStatus.equals("1")) {
                    Setting.isLogged = true;
                }
            }

            @Override
            public void onProgressUpdate(String progress) {

            }
        }, new Methods(this).getAPIRequest(Setting.methodLogin, 0, "", Setting.loginTypeNormal, "", "", "", "", "", "", "",
                sharedPref.getEmail(), sharedPref.getPassword(), "", "", "", "", "", null)).execute();
    }

    private final BroadcastReceiver serversReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            openHome();
        }
    };

    private void openHome() {
        if (!isFinishing()) {
            startActivity(new Intent(Splash.this, Home_Menu.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serversReceiver);
        super.onDestroy();
    }
}
