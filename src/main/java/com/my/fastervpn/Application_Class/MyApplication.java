package com.my.fastervpn.Application_Class;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.my.fastervpn.SharedPref.Setting;
import com.my.fastervpn.fragment.Home_Screen;

import org.strongswan.android.logic.StrongSwanApplication;

/**
 * The app's Application. getContext() is StrongSwanApplication's application context. The
 * interstitial is static, so every screen shows the same one.
 */
public class MyApplication extends StrongSwanApplication {

    public static InterstitialAd mInterstitialAd = null;

    /**
     * Loads nothing once paid or while interstitials are switched off.
     */
    public static void loadRinterstitialAd() {
        if (!Home_Screen.payDone && Setting.isAdmobInterAd) {
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(getContext(), Setting.adInterId, adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            mInterstitialAd = interstitialAd;
                            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // An interstitial shows once, so the next screen loads anew.
                                    mInterstitialAd = null;
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            mInterstitialAd = null;
                        }
                    });
        }
    }
}
