// Stand-in for Google Mobile Ads' AdSize: width and height in dp.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50, "320x50_mb");
    public static final AdSize LARGE_BANNER = new AdSize(320, 100, "320x100_as");
    public static final AdSize SMART_BANNER = new AdSize(-1, -2, "smart_banner");

    private final int width;
    private final int height;
    private final String name;

    public AdSize(int width, int height) { this(width, height, width + "x" + height + "_as"); }

    private AdSize(int width, int height, String name) {
        this.width = width;
        this.height = height;
        this.name = name;
    }

    /** The anchored adaptive banner: the given width, about a tenth of it high (50 to 90 dp). */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, Math.max(50, Math.min(90, width / 10)));
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    @Override
    public String toString() { return name; }
}
