package com.elbelor.sdk.util;

import android.util.Log;

/**
 * The SDK's log. cp ("check point") marks the steps of a job that an integrator follows.
 */
public final class VPLog {
    private VPLog() {}

    public static void cp(String tag, String msg) {
        Log.i(tag, "[CP] " + msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
