// Stand-in for Google Mobile Ads' NativeAdOptions.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoOptions;

public final class NativeAdOptions {
    private final VideoOptions mVideoOptions;

    private NativeAdOptions(VideoOptions videoOptions) {
        this.mVideoOptions = videoOptions;
    }

    public static final class Builder {
        private VideoOptions mVideoOptions;

        public Builder setVideoOptions(VideoOptions videoOptions) {
            this.mVideoOptions = videoOptions;
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(mVideoOptions);
        }
    }
}
