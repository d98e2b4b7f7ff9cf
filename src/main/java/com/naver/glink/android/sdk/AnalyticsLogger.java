/*
 * Each method writes one info line to the Android log under a single tag. openAppScheme also
 * starts the app link, through BrowserLauncher.
 */
package com.naver.glink.android.sdk;

import android.util.Log;

import com.naver.glink.android.sdk.util.BrowserLauncher;

/**
 * Logs what members do in the panel. openAppScheme also opens the app link of a banner.
 */
public class AnalyticsLogger {

    private static final String TAG = "GlinkAnalytics";

    public static void onPlugClosed() {
        Log.i(TAG, "plug closed");
    }

    public static void onJoin() {
        Log.i(TAG, "join page");
    }

    public static void openAppScheme(String appScheme) {
        Log.i(TAG, "app scheme " + appScheme);
        // Uses the context stored by SdkUtils2.init, so it needs Glink.start to have run. After
        // SdkUtils2.stop lets go of the host activity, that context is null.
        BrowserLauncher.open(SdkUtils2.getContext(), appScheme);
    }

    public static void logNewComment(int articleId) {
        Log.i(TAG, "new comment on article " + articleId);
    }

    public static void logVoteSuccess(int articleId) {
        Log.i(TAG, "vote on article " + articleId);
    }

    public static void logCafeJoin() {
        Log.i(TAG, "cafe joined");
    }

    public static void logArticleWritten(int menuId, int imageCount, int movieCount) {
        Log.i(TAG, "article written in menu " + menuId + " with " + imageCount + " images and " + movieCount + " videos");
    }
}
