// Stand-in for Google Mobile Ads' NativeAdView: a frame that holds a native ad's asset views.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private MediaView mMediaView;
    private View mHeadlineView, mBodyView, mCallToActionView, mIconView;
    private NativeAd mNativeAd;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaView(MediaView mediaView) {
        this.mMediaView = mediaView;
    }

    public View getHeadlineView() {
        return mHeadlineView;
    }

    public void setHeadlineView(View view) {
        this.mHeadlineView = view;
    }

    public View getBodyView() {
        return mBodyView;
    }

    public void setBodyView(View view) {
        this.mBodyView = view;
    }

    public View getCallToActionView() {
        return mCallToActionView;
    }

    public void setCallToActionView(View view) {
        this.mCallToActionView = view;
    }

    public View getIconView() {
        return mIconView;
    }

    public void setIconView(View view) {
        this.mIconView = view;
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.mNativeAd = nativeAd;
    }
}
