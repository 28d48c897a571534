// Stand-in for Google Mobile Ads' AdSize: a height in dp and a name.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(50, "320x50_mb");
    public static final AdSize LARGE_BANNER = new AdSize(100, "320x100_as");
    public static final AdSize SMART_BANNER = new AdSize(-2, "smart_banner");

    private final int height;
    private final String name;

    private AdSize(int height, String name) {
        this.height = height;
        this.name = name;
    }

    /** The anchored adaptive banner: the given width, about a tenth of it high (50 to 90 dp). */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        int height = Math.max(50, Math.min(90, width / 10));
        return new AdSize(height, width + "x" + height + "_as");
    }

    public int getHeight() { return height; }

    @Override
    public String toString() { return name; }
}
