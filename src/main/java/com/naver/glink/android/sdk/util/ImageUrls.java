package com.naver.glink.android.sdk.util;

import android.net.Uri;

import com.naver.glink.android.sdk.SdkUtils2;

/**
 * Makes server URLs complete: "//host/path" takes http, "/path" the server host of the settings.
 */
public class ImageUrls {

    public static String resolve(String url) {
        if (url == null) {
            return null;
        }
        if (url.startsWith("//")) {
            return "http:" + url;
        }
        if (url.startsWith("/")) {
            return SdkUtils2.getConfig().server.host + url;
        }
        return url;
    }

    public static Uri parseUri(String url) {
        return Uri.parse(resolve(url));
    }
}
