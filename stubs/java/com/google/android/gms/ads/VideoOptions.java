// Stand-in for Google Mobile Ads' VideoOptions.
package com.google.android.gms.ads;

public final class VideoOptions {
    private final boolean mStartMuted;

    private VideoOptions(boolean startMuted) {
        this.mStartMuted = startMuted;
    }

    public static final class Builder {
        private boolean mStartMuted = true;

        public Builder setStartMuted(boolean startMuted) {
            this.mStartMuted = startMuted;
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions(mStartMuted);
        }
    }
}
