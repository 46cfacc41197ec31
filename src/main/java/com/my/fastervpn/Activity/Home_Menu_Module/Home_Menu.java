/*
 * Hosts the home screen: on a fresh start it resets the shared navigation index and tag, then
 * places a Home_Screen fragment into the frame_menu container inside a drawer layout. It also
 * loads two PT Sans typefaces from assets and reads the saved country name from the private "DATA"
 * preferences, which onResume fetches again. The static navigationItemIndex and currentTag are
 * shared by every instance, and currentTag drives the fragment lookup in loadHomeFragment.
 * Lifecycle hooks dismiss a home dialog if one is showing, and back ends the task affinity instead
 * of popping fragments.
 */
package com.my.fastervpn.Activity.Home_Menu_Module;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.mukesh.countrypicker.Country_Names;
import com.mukesh.countrypicker.listeners.Country_Picker_Listener_Interface;
import com.my.fastervpn.R;
import com.my.fastervpn.fragment.Home_Screen;

import java.lang.reflect.Field;

public class Home_Menu extends AppCompatActivity implements Country_Picker_Listener_Interface {

    /**
     * Default fragment tag, and the value currentTag is reset to on each fresh creation.
     */
    private static final String tagHome = "Boom VPN";
    Dialog dialogHomeMenu;
    /**
     * Static, so the value outlives one activity instance and is shared by all of them; onCreate
     * resets it only when there is no saved state.
     */
    public static int navigationItemIndex = 0;
    public static String currentTag = tagHome;
    ProgressBar progressHome;
    /**
     * Country name read from the "Country_Name" key; an empty string when nothing was saved.
     */
    String myCountryBest;
    Typeface boldFont;
    Typeface regularFont;


    private DrawerLayout drawerMenu;
    SharedPreferences navigationSharedPreferences;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_menu);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        navigationSharedPreferences = getSharedPreferences("DATA", Context.MODE_PRIVATE);


        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        for (Field field : Build.VERSION_CODES.class.getFields()) {
            String codeName = field.getName();
            int code = 0;

            try {
                code = field.getInt(new Object());
            } catch (Exception e) {
                e.printStackTrace();
            }
            sdkVersion = Build.VERSION.SDK_INT;
        }


        // createFromAsset throws at runtime if the asset is missing, so these file names must
        // match files under assets.
        boldFont = Typeface.createFromAsset(getAssets(),
                "ptsanswebbold.ttf");
        regularFont = Typeface.createFromAsset(getAssets(),
                "ptsanswebregular.ttf");

        if (navigationSharedPreferences != null) {
            myCountryBest = navigationSharedPreferences.getString("Country_Name", "");
        }

        drawerMenu = findViewById(R.id.drawer_menu);


        // Only on a first launch: after recreation the fragment manager restores its fragments
        // itself, and adding again would stack a second Home_Screen.
        if (savedInstanceState == null) {
            navigationItemIndex = 0;
            currentTag = tagHome;
            loadHomeFragment();
        }

    }

    @Override
    public void onSelectCountry(Country_Names name) {

    }

    @SuppressLint("SuspiciousIndentation")
    private void loadHomeFragment() {

        // When a fragment registered under currentTag already exists, nothing is replaced and only
        // the drawer is closed.
        Fragment mFragment = getSupportFragmentManager().findFragmentByTag(currentTag);
        if (mFragment != null) {
            drawerMenu.closeDrawers();
            return;
        } else {
            Fragment fragment = Home_Menu.this.getHomeFragment();

            if (!isFinishing()) {
                // commitAllowingStateLoss lets the transaction run even after state was saved, at
                // the cost of losing it if the activity is then recreated; isFinishing keeps it
                // out of a closing activity.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_menu, fragment)
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
            }
        }
        //closing drawer
        drawerMenu.closeDrawers();

    }


    private Fragment getHomeFragment() {
        return Home_Screen.newInstance();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // keep the saved state non-empty
        if (outState.isEmpty()) {
            outState.putBoolean("bug:fix", true);
        }
    }

    @Override
    protected void onPause() {
        // progressHome is only touched while the dialog is showing, so it must be set whenever
        // dialogHomeMenu is shown.
        if (dialogHomeMenu != null) {
            if (dialogHomeMenu.isShowing()) {
                dialogHomeMenu.dismiss();
                progressHome.setVisibility(View.INVISIBLE);
            }
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        System.gc();
        super.onDestroy();
        if (dialogHomeMenu != null) {
            if (dialogHomeMenu.isShowing()) {
                dialogHomeMenu.dismiss();
                progressHome.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public void onBackPressed() {
        try {
            // Closes this activity and every activity below it in the task with the same affinity;
            // if one of the caught exceptions is thrown, only this activity is finished.
            ActivityCompat.finishAffinity(Home_Menu.this);
        } catch (@SuppressLint({"NullPointerException", "LocalSuppress"}) NullPointerException | IllegalArgumentException e) {
            Home_Menu.this.finish();
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        navigationSharedPreferences = getSharedPreferences("DATA", Context.MODE_PRIVATE);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
