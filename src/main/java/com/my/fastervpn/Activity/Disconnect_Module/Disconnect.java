/*
 * Shows the summary after a VPN session ends: the server's country and flag, the session length
 * kept by the vpn_connect_time service, a fresh download and upload speed test, and a star rating
 * that sends low scores to a feedback mail and high scores to the Play Store page. onCreate runs
 * everything once in order: banner, view binding, interstitial, stopping the service, then filling
 * the views and starting the test. The speed test reports through its own callbacks, which hand
 * each text update to the UI thread. formatFileSize and getPositionByRate are helpers for those
 * callbacks; formatFileSize also stores its result in the hrSize field.
 */
package com.my.fastervpn.Activity.Disconnect_Module;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.example.internet_speed_testing.InternetSpeedBuilder;
import com.example.internet_speed_testing.ProgressionModel;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.mukesh.countrypicker.Country_Flag_Picker;
import com.mukesh.countrypicker.Country_Names;
import com.mukesh.countrypicker.listeners.Country_Picker_Listener_Interface;
import com.my.fastervpn.Application_Class.MyApplication;
import com.my.fastervpn.Constant.Constant;
import com.my.fastervpn.R;
import com.my.fastervpn.SharedPref.Setting;
import com.my.fastervpn.cache.shared_prefrence;
import com.my.fastervpn.fragment.Home_Screen;
import com.my.fastervpn.utils.vpn_connect_time;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class Disconnect extends AppCompatActivity implements Country_Picker_Listener_Interface {
    private AdView adView;
    RatingBar ratingBar;
    TextView disconnectedCountyName, disconnectedDownloadSpeed, disconnectedUploadSpeed, duration;
    ImageView countryImageConnected, toolbarBackButton, ratingBar_2;
    Toolbar toolbarDisconnected;
    SharedPreferences disSharedPreferences;
    LinearLayout disLinearValue;

    String successConnection;
    /**
     * position holds the latest getPositionByRate value for the download speed; lastPosition
     * copies it on each download or upload callback.
     */
    int position = 0;
    int lastPosition = 0;
    /**
     * When false, both speed callbacks show 0 KB/S instead of the measured value.
     */
    boolean isRunning = true;
    /**
     * Last string built by formatFileSize, returned unchanged if formatting is cut short by an
     * exception.
     */
    String hrSize;
    Country_Flag_Picker picker;
    Country_Names country;
    private RelativeLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.disconnect);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        adView = new AdView(this);
        layout = findViewById(R.id.disconnected_banner);
        loadAdmobBanner();
        loadinit();
        // Same interstitial order as the connected screen: the application-wide ad, then
        // Home_Screen's, else a call to MyApplication.loadRinterstitialAd with none shown here.
        if (MyApplication.mInterstitialAd != null) {
            MyApplication.mInterstitialAd.show(this);
        } else if (Home_Screen.mainInterstitialAd != null) {
            Home_Screen.mainInterstitialAd.show(this);
        } else {
            MyApplication.loadRinterstitialAd();
        }

        Intent disintent = new Intent(Disconnect.this, vpn_connect_time.class);
        // Stops the service started when the connected screen opened; its static timing values are
        // read right after.
        stopService(disintent);

        // The duration row is shown only when all three values are set; if any is null the row
        // keeps the visibility from the layout.
        if (vpn_connect_time.getTimer_value() != null && vpn_connect_time.endingTime != null && vpn_connect_time.startingTime != null) {
            disLinearValue.setVisibility(View.VISIBLE);
            duration.setText(vpn_connect_time.getTimer_value());
        }

        // Germany takes the bundled flag_de drawable; other names go through the picker, and
        // without a match the default image and name remain.
        if (shared_prefrence.getBestServer_after_calculation() != null) {
            successConnection = shared_prefrence.getBestServer_after_calculation().getCountry();
            if (successConnection != null) {
                picker = new Country_Flag_Picker.Builder().with(this).listener(this).build();
                if (successConnection.equals("Germany")) {
                    countryImageConnected.setImageResource(0);
                    countryImageConnected.setImageResource(R.drawable.flag_de);
                    disconnectedCountyName.setText(successConnection);
                } else if (picker != null) {
                    country = picker.getCountryByName(successConnection);
                    if (country != null) {
                        countryImageConnected.setImageResource(0);
                        countryImageConnected.setImageResource(country.getFlag());
                        disconnectedCountyName.setText(successConnection);
                    }
                }
            }
        }

        //======================== Setting  Download & Upload Speed  =====================
        download_upload();
        Glide.with(this).load(R.drawable.my_rating).into(ratingBar_2);

        //=========================== Rating Bar feedback ============================
        ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            // Ignore programmatic resets such as the one in onRestart
            if (!fromUser) {
                return;
            }
            // A score of 3 or lower builds a feedback mail to Setting.email with the rating and
            // device details in the body, aimed at the Gmail package and shown through a chooser.
            if (ratingBar.getRating() <= 3) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{Setting.email});
                i.putExtra(Intent.EXTRA_SUBJECT, "Feedback for " + getString(R.string.app_name));
                i.putExtra(Intent.EXTRA_TEXT, "You can send problems or suggestions to us." +
                        "\nVersionName:  " + Build.VERSION.RELEASE +
                        "\nVersionCode:  " + Build.MODEL +
                        "\nDevice Brand/Model:   " + Build.MODEL +
                        "\nRating:   " + ratingBar.getRating()
                        + "\n");
                i.putExtra(Intent.EXTRA_CC, "");
                i.setType("text/html");
                i.setPackage("com.google.android.gm");
                startActivity(Intent.createChooser(i, "Send mail"));
            }
            // A score of 4 or more opens the store page for this package; a score above 3 and
            // below 4, such as 3.5 when half stars are allowed, triggers neither branch.
            if (ratingBar.getRating() >= 4) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            }
        });
        //=============================== Toolbar Back Button  ==================
        toolbarBackButton.setOnClickListener(v -> onBackPressed());
    }

    private void loadinit() {
        //============================= ImageView  =====================================================
        ratingBar_2 = findViewById(R.id.ratingBar_2);
        disLinearValue = findViewById(R.id.dis_linear_value);
        ratingBar = findViewById(R.id.ratingbar);
        //============================= Toolbar  =====================================================
        toolbarDisconnected = findViewById(R.id.toolbar_disconnected);
        toolbarDisconnected.setTitleTextColor(Color.WHITE);
        //============================= Textviews  =====================================================
        duration = findViewById(R.id.Duration);
        disconnectedCountyName = findViewById(R.id.disconnected_county_name);
        countryImageConnected = findViewById(R.id.country_image_connected);
        toolbarBackButton = findViewById(R.id.toolbar_back_button);
        disconnectedDownloadSpeed = findViewById(R.id.disconnected_downloadSpeed);
        disconnectedUploadSpeed = findViewById(R.id.disconnected_uploadSpeed);
        //==============================================
        disSharedPreferences = getSharedPreferences("DATA", MODE_PRIVATE);
    }

    @Override
    protected void onPause() {
        // Portrait is requested again on pause only below Android 8.0 (API 26).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onPause();
    }

    @Override
    public void onSelectCountry(Country_Names countryName) {
    }

    private void loadAdmobBanner() {
        // Added only when payDone is false and Setting enables the AdMob banner; size and unit id
        // are set before loadAd.
        if (!Home_Screen.payDone)
            if (Setting.isAdmobBannerAd) {
                adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
                layout.setVisibility(View.VISIBLE);
                layout.addView(adView);
                adView.setAdUnitId(Setting.adBannerId);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
    }

    private void download_upload() {
        try {
            InternetSpeedBuilder builder =
                    new InternetSpeedBuilder(this);
            builder.setOnEventInternetSpeedListener(new InternetSpeedBuilder.OnEventInternetSpeedListener() {
                @Override
                public void onDownloadProgress(int count, ProgressionModel progressionModel) {
                    // The download speed goes through BigDecimal to a whole count of millions:
                    // 12,400,000 gives 12, which getPositionByRate maps to 96.
                    BigDecimal bigSpeed = new BigDecimal("" + progressionModel.getDownloadSpeed());
                    long mb = (bigSpeed.longValue() / 1000000);
                    double down = progressionModel.getDownloadSpeed().doubleValue();
                    position = getPositionByRate(mb);
                    // View updates go through runOnUiThread, so they run on the UI thread
                    // whichever thread delivers the callback.
                    runOnUiThread(() -> {
                        if (isRunning) {
                            disconnectedDownloadSpeed.setText(formatFileSize(down));
                        } else {
                            disconnectedDownloadSpeed.setText("0 KB/S");
                        }
                    });
                    lastPosition = position;
                }

                @Override
                public void onUploadProgress(int count, ProgressionModel progressionModel) {
                    // Upload updates only its label; position is not recomputed, so lastPosition
                    // keeps the download-based value.
                    double up = progressionModel.getUploadSpeed().doubleValue();
                    runOnUiThread(() -> {
                        if (isRunning) {
                            disconnectedUploadSpeed.setText(formatFileSize(up));
                        } else {
                            disconnectedUploadSpeed.setText("0 KB/S");
                        }
                    });
                    lastPosition = position;
                }

                @Override
                public void onTotalProgress(int count, ProgressionModel progressionModel) {
                }
            });
            // Starts the test against Constant.speedTestUrl; results arrive later through the
            // listener above, and an exception thrown during setup is only logged.
            builder.start(Constant.speedTestUrl, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //---------------------------------------------------------------------------------------------
    public String formatFileSize(double size) {
        // Each unit is 1024 times the one before, and the largest unit whose value is above 1
        // wins: 5,000,000 gives 4882.81 kb and 4.77 mb, so the result is 4.77 mb/s.
        double kb = size / 1024;
        double mb = kb / 1024;
        double gb = mb / 1024;
        double tb = gb / 1024;
        try {
            DecimalFormat dec = new DecimalFormat("0.00");
            if (tb > 1) {
                hrSize = dec.format(tb).concat(" " + "tb/s");
            } else if (gb > 1) {
                hrSize = dec.format(gb).concat(" " + "gb/s");
            } else if (mb > 1) {
                hrSize = dec.format(mb).concat(" " + "mb/s");
            } else if (kb > 1) {
                hrSize = dec.format(kb).concat(" " + "kb/s");
            } else {
                // At 1024 or less no unit is added, e.g. 800 becomes 800.00; exactly 1024 also
                // lands here, since kb is then 1 and not above 1.
                hrSize = dec.format(size);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hrSize;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // Clears the stars before restarting, so coming back from the mail app or the store shows
        // an empty bar.
        ratingBar.setRating(0);
        super.onRestart();
    }

    @Override
    public void onBackPressed() {
        // Clears Home_Screen's connected flag before closing, as the connected screen does.
        Home_Screen.isVpnConnected = false;
        finish();
        super.onBackPressed();
    }

    /**
     * Maps a speed to a position on a 0 to 240 scale whose steps shrink as speed grows: up to 1
     * covers 0 to 30, up to 10 reaches 90, up to 30 reaches 150, up to 50 reaches 180 and up to
     * 100 reaches 240, each truncated to an int. For example 20 gives (20 − 10) × 3 + 90 = 120;
     * any rate above 100 returns 0.
     */
    public int getPositionByRate(float rate) {
        if (rate <= 1) {
            return (int) (rate * 30.0f);
        }
        if (rate <= 10) {
            return ((int) (rate * 6.0f)) + 30;
        }
        if (rate <= 30) {
            return ((int) ((rate - 10.0f) * 3.0f)) + 90;
        }
        if (rate <= 50) {
            return ((int) ((rate - 30.0f) * 1.5)) + 150;
        }
        if (rate <= 100) {
            return ((int) ((rate - 50.0f) * 1.2)) + 180;
        }
        return 0;
    }
}
