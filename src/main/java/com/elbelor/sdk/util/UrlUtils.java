package com.elbelor.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens landing URLs.
 */
public final class UrlUtils {
    private UrlUtils() {}

    /**
     * Opens url (an app link or a web page); when no app answers it, opens altUrl instead (e.g. the
     * store page of the app that url needs).
     */
    public static void openUrls(Context context, String url, String altUrl) {
        if (context == null) {
            return;
        }
        if (!open(context, url)) {
            open(context, altUrl);
        }
    }

    private static boolean open(Context context, String url) {
        if (StringUtils.isEmpty(url)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (!IntentUtils.isIntentSafe(context, intent)) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }
}
