package com.elbelor.sdk.util;

import android.os.Build;

/**
 * WebP support of the platform's image decoder.
 */
public final class WebPUtils {
    private WebPUtils() {}

    /** Lossy and lossless WebP with alpha decode from Android 4.3 (API 18) on. */
    public static boolean isWebPSupported() {
        return Build.VERSION.SDK_INT >= 18;
    }
}
