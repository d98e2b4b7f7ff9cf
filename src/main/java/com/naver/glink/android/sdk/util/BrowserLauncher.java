package com.naver.glink.android.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links in the device's browser (or the app that handles their scheme).
 */
public class BrowserLauncher {

    public static void open(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, ImageUrls.parseUri(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (canResolve(context, intent)) {
            context.startActivity(intent);
        }
    }

    /** The cafe web host: a cafe's page is at this host and the cafe's name (CafeResponse.cafeUrl). */
    static final String CAFE_WEB_HOST = "http://cafe.example/";

    /**
     * Opens the cafe's page, named by its cafeUrl, in the given language (a channel's language
     * code); null keeps the page's own.
     */
    public static void open(Context context, String cafeUrl, String langCode) {
        String url = CAFE_WEB_HOST + cafeUrl;
        if (langCode != null) {
            url = Uri.parse(url).buildUpon().appendQueryParameter("lang", langCode).build().toString();
        }
        open(context, url);
    }

    public static boolean canResolve(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
