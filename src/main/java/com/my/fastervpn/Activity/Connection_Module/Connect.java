/*
 * Shows the live state of a VPN session: the connected server's country and flag, an elapsed-time
 * clock, and per-second download and upload byte counts, with an optional banner and an
 * interstitial on open. onCreate sets things up in a fixed order: ads and views first, then the
 * country, the idle countdown, the vpn_connect_time service that Disconnect later stops, the
 * chronometer, and a one-second runnable on mHandler that reads TrafficStats and reposts itself.
 * mStartRX and mStartTX are the baselines that each tick reads and then replaces. Leaving by back
 * press or destruction stops the chronometer and clears mHandler, which ends the runnable.
 */
package com.my.fastervpn.Activity.Connection_Module;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.mukesh.countrypicker.Country_Flag_Picker;
import com.mukesh.countrypicker.Country_Names;
import com.mukesh.countrypicker.listeners.Country_Picker_Listener_Interface;
import com.my.fastervpn.Application_Class.MyApplication;
import com.my.fastervpn.R;
import com.my.fastervpn.SharedPref.Setting;
import com.my.fastervpn.cache.shared_prefrence;
import com.my.fastervpn.fragment.Home_Screen;
import com.my.fastervpn.utils.vpn_connect_time;

public class Connect extends AppCompatActivity implements Country_Picker_Listener_Interface {
    private AdView adView;
    /**
     * mHandler carries only the speed runnable, so removeCallbacksAndMessages(null) in
     * onBackPressed and onDestroy clears all of it in one call.
     */
    private final Handler mHandler = new Handler();
    // The totals when the screen opens, so the first tick shows only the second after it.
    private long mStartRX = TrafficStats.getTotalRxBytes();
    /**
     * Upload counterpart of mStartRX; both are overwritten at the end of every tick.
     */
    private long mStartTX = TrafficStats.getTotalTxBytes();
    ImageView toolbarBackButton, imageConnected;
    TextView connectionDownloadSpeedKB, connectionUploadSpeedKB, connectionCountyName, connectionDownloadSpeed, connectionUploadSpeed;
    Toolbar toolbarVpnConnected;
    Chronometer duration;
    SharedPreferences sharedPreferences;
    Country_Flag_Picker picker;
    Country_Names country;
    private RelativeLayout layout;
    /**
     * Country name of the best server as stored in shared_prefrence; Disconnect reads the same
     * value.
     */
    String successConnection;

    /**
     * handler and r form the idle countdown run by startHandler, stopHandler and
     * onUserInteraction; keeping it off mHandler means clearing one leaves the other untouched.
     */
    Handler handler;
    Runnable r;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpn_connected_feature);
        // Prefers the application-wide interstitial, then the one held by Home_Screen; with
        // neither ready it calls MyApplication.loadRinterstitialAd and shows none from here.
        if (MyApplication.mInterstitialAd != null) {
            MyApplication.mInterstitialAd.show(this);
        } else if (Home_Screen.mainInterstitialAd != null) {
            Home_Screen.mainInterstitialAd.show(this);
        } else {
            MyApplication.loadRinterstitialAd();
        }

        // adView and layout must be assigned before loadAdmobBanner, which adds the one to the
        // other.
        adView = new AdView(this);
        layout = findViewById(R.id.connected_banner);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        loadAdmobBanner();
        // init binds the views that show_best_server, the timer and the speed runnable write to,
        // so it has to run before all of them.
        init();
        show_best_server();

        handler = new Handler();
        startHandler();

/*----------------------- vpn connected time get in save ------------------------------*/
        Intent intent = new Intent(Connect.this, vpn_connect_time.class);
        // Starts the vpn_connect_time service that keeps the session times; Disconnect stops it
        // and reads getTimer_value, startingTime and endingTime from it.
        startService(intent);
        //======================= Timer Start ==========================
        duration.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer time) {
                // Splits the elapsed time into parts: 3,725,000 ms gives 1 hour, the 125,000 ms
                // left give 2 minutes, and the 5,000 ms left give 5 seconds, shown as 01h:02m:05s.
                long elapsedMillis = (SystemClock.elapsedRealtime() - time.getBase());
                int hours = (int) (elapsedMillis / 3600000);
                int minutes = (int) (elapsedMillis - hours * 3600000) / 60000;
                int seconds = (int) (elapsedMillis - hours * 3600000 - minutes * 60000) / 1000;

                // Each part is zero-padded to two digits; 100 hours or more print in full.
                String t = (hours < 10 ? "0" + hours : hours + "") + "h:"
                        + (minutes < 10 ? "0" + minutes : minutes + "") + "m:"
                        + (seconds < 10 ? "0" + seconds : seconds + "") + "s";
                time.setText(t);
            }
        });
        duration.start();
//======================= Download & Upload Speed ==========================
        try {
            // The first tick comes one second after onCreate, and each tick reposts itself a
            // second later until mHandler is cleared.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    long rxBytes = TrafficStats.getTotalRxBytes();
                    // Bytes received since the previous baseline, roughly the last second;
                    // TrafficStats totals cover every network interface of the device, not only
                    // the VPN.
                    long delta = (TrafficStats.getTotalRxBytes() - mStartRX);

                    connectionDownloadSpeedKB.setText(delta + " bytes");
                    // The label is overwritten at each step and keeps the largest unit reached
                    // with integer division: 3,500,000 bytes becomes 3,417 KB and then 3 MBs.
                    if (delta >= 1024) {
                        delta = (delta / 1024);
                        connectionDownloadSpeedKB.setText(delta + " KBs");
                        if (delta >= 1024) {
                            delta = (delta / 1024);
                            connectionDownloadSpeedKB.setText(delta + " MBs");
                            if (delta >= 1024) {
                                delta = (delta / 1024);
                                connectionDownloadSpeedKB.setText(delta + " GBs");
                            }
                        }
                    }
                    // Saving rxBytes makes it the baseline for the next tick, so each figure is a
                    // per-second amount rather than a running total.
                    mStartRX = rxBytes;

//==========================================================================================================
                    long txBytes = TrafficStats.getTotalTxBytes();
                    // Same per-second scaling as the download side, applied to the transmit
                    // totals.
                    delta = (TrafficStats.getTotalTxBytes() - mStartTX);

                    connectionUploadSpeedKB.setText(delta + " bytes");
                    if (delta >= 1024) {
                        delta = (delta / 1024);
                        connectionUploadSpeedKB.setText(delta + " KBs");
                        if (delta >= 1024) {
                            delta = (delta / 1024);
                            connectionUploadSpeedKB.setText(delta + " MBs");
                            if (delta >= 1024) {
                                delta = (delta / 1024);
                                connectionUploadSpeedKB.setText(delta + " GBs");
                            }
                        }
                    }
                    mStartTX = txBytes;
                    // Reposting from inside run keeps the loop going; without it the labels would
                    // update only once.
                    mHandler.postDelayed(this, 1000);
                }
            }, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //=============================== Toolbar Back Button  ==================
        toolbarBackButton.setOnClickListener(v -> {
            // Cancels the idle countdown before leaving; onBackPressed then clears mHandler and
            // stops the chronometer.
            stopHandler();
            onBackPressed();
        });
    }

    /**
     * Germany takes the bundled flag_de drawable directly; any other name is looked up through the
     * picker, and when it finds no match the image and name stay as the layout set them.
     */
    private void show_best_server() {
        if (shared_prefrence.getBestServer_after_calculation() != null) {
            successConnection = shared_prefrence.getBestServer_after_calculation().getCountry();
            if (successConnection != null) {
                picker = new Country_Flag_Picker.Builder().with(this).listener(this).build();
                if (successConnection.equals("Germany")) {
                    imageConnected.setImageResource(0);
                    imageConnected.setImageResource(R.drawable.flag_de);
                    connectionCountyName.setText(successConnection);
                } else if (picker != null) {
                    country = picker.getCountryByName(successConnection);
                    if (country != null) {
                        imageConnected.setImageResource(0);
                        imageConnected.setImageResource(country.getFlag());
                        connectionCountyName.setText(successConnection);
                    }
                }
            }
        }
    }

    private void init() {
        //======================= ImageView ==========================
        imageConnected = findViewById(R.id.image_connected);
        //============================= Textviews =====================================================
        duration = findViewById(R.id.Duration);
        toolbarVpnConnected = findViewById(R.id.toolbar_vpn_connected);
        toolbarVpnConnected.setTitleTextColor(Color.WHITE);
        connectionCountyName = findViewById(R.id.connection_county_name);
        toolbarBackButton = findViewById(R.id.toolbar_back_button);

        connectionDownloadSpeed = findViewById(R.id.connection_downloadSpeed);
        connectionUploadSpeed = findViewById(R.id.connection_uploadSpeed);
        connectionDownloadSpeedKB = findViewById(R.id.connection_downloadSpeed_KB);
        connectionUploadSpeedKB = findViewById(R.id.connection_uploadSpeed_KB);
        //==============================================
        sharedPreferences = getSharedPreferences("DATA", MODE_PRIVATE);
    }

    //========================================== Handler Start  =======================================================
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each touch or key press restarts the countdown at the full 7,200 seconds, so r is posted
        // only after two hours without interaction.
        stopHandler();//stop first and then start
        startHandler();
    }

    public void stopHandler() {
        if (handler != null) {
            handler.removeCallbacks(r);
        }
    }

    public void startHandler() {
        // Delay in seconds; multiplied by 1000 for postDelayed, giving 7,200,000 ms.
        int time = 7200;
        if (handler != null) {
            handler.postDelayed(r, time * 1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

//=========================================== Handler End  =======================================================

    private void loadAdmobBanner() {
        // The banner is added only when payDone is false and Setting enables the AdMob banner;
        // otherwise layout keeps the visibility the layout file gives it.
        if (!Home_Screen.payDone)
            if (Setting.isAdmobBannerAd) {
                adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
                layout.setVisibility(View.VISIBLE);
                layout.addView(adView);
                // Size and ad unit id are both set before loadAd, which needs them.
                adView.setAdUnitId(Setting.adBannerId);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
    }

    @Override
    public void onSelectCountry(Country_Names countryName) {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        duration.stop();
        // A null token removes every callback and message on mHandler, which ends the
        // self-reposting speed runnable.
        mHandler.removeCallbacksAndMessages(null);
        Home_Screen.isVpnConnected = false;
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Repeats the back-press cleanup because the activity can be destroyed without a back
        // press; otherwise the runnable would keep reposting and writing to this screen's views.
        duration.stop();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
