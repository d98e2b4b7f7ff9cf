package com.elbelor.sdk.util;

import android.content.Context;

/**
 * Converts between dip and pixels with the density read at init.
 */
public final class DipUtils {
    /** Density of xhdpi, the density the SDK's own pixel sizes are drawn for. */
    private static final float XHIGH_DENSITY = 2.0f;
    private static float density = 1.0f;

    private DipUtils() {}

    public static void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public static int convertDipToPixel(double dip) {
        return (int) Math.round(dip * density);
    }

    public static int convertPixelToCurrentDip(double pixel) {
        return (int) Math.round(pixel / density);
    }

    public static int fromXHighDensityPixel(int pixel) {
        return Math.round(pixel * density / XHIGH_DENSITY);
    }
}
