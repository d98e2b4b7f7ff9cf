/*
 * Sends an error message and its throwable to Android's log.
 */
package com.naver.glink.android.sdk.util;

import android.util.Log;

public class LogUtils {

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
