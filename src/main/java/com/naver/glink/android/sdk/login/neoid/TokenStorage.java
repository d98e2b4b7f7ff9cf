/*
 * Keeps the access token and SNS code as strings in a private SharedPreferences file. Each getter
 * returns "" and each setter does nothing when the context is null. apply writes to disk
 * asynchronously, but a read right after a save in the same process sees the new value.
 */
package com.naver.glink.android.sdk.login.neoid;

import android.content.Context;
import android.content.SharedPreferences;

public class TokenStorage {
    private static final String PREFERENCES_NAME = "NeoIdPreferenceData";
    public static final String ACCESS_TOKEN_KEY = "ACCESS_TOKEN";
    public static final String SNS_CODE_KEY = "SNS_CODE";

    public static String getAccessToken(Context context) {
        SharedPreferences pref = getPreferences(context);
        if (pref == null) {
            return "";
        }
        // A missing key also reads as "", so a never-saved token and a cleared one look the same.
        return pref.getString(ACCESS_TOKEN_KEY, "");
    }

    public static void saveAccessToken(Context context, String accessToken) {
        SharedPreferences pref = getPreferences(context);
        if (pref == null) {
            return;
        }

        pref.edit().putString(ACCESS_TOKEN_KEY, accessToken).apply();
    }

    public static String getSnsCode(Context context) {
        SharedPreferences pref = getPreferences(context);
        if (pref == null) {
            return "";
        }
        return pref.getString(SNS_CODE_KEY, "");
    }

    public static void saveSnsCode(Context context, String snsCode) {
        SharedPreferences pref = getPreferences(context);
        if (pref == null) {
            return;
        }

        pref.edit().putString(SNS_CODE_KEY, snsCode).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        // The null check lets callers pass an uninitialized context without crashing.
        if (context == null) {
            return null;
        }

        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

}
