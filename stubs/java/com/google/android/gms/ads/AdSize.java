// Stand-in for Google Mobile Ads' AdSize: the banner sizes the app asks for.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LARGE_BANNER = new AdSize(320, 100);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int mWidth, mHeight;

    public AdSize(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
    }

    @Override
    public String toString() {
        return mWidth + "x" + mHeight;
    }
}
