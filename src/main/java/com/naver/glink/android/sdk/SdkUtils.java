package com.naver.glink.android.sdk;

/**
 * A second name of SdkUtils2, with the names some callers use for its members.
 */
public class SdkUtils extends SdkUtils2 {

    public static boolean isPortrait() { return !isLandscape(); }
    public static boolean isCafe() { return isCafeApi(); }
    public static boolean isGlobal() { return !isCafeApi(); }
}
