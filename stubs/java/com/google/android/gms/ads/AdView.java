// Stand-in for Google Mobile Ads' AdView: a banner view whose loads get no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize mAdSize;
    private String mAdUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.mAdSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.mAdUnitId = adUnitId;
    }

    public void loadAd(AdRequest adRequest) {
        Log.d("AdView", mAdSize + " banner " + mAdUnitId + ": " + LoadAdError.noFill().getMessage());
    }
}
