/*
 * Static helpers that read locale, installed-package, OS, model and carrier data from an Android
 * Context and return them as flags or strings. getUserAgent joins OS, model, app and SDK tokens
 * with spaces and strips the whitespace inside each token. getMcc and getMnc split the same
 * operator string, which the private TelephonyManager helper reads. The class keeps no state
 * beyond its log tag.
 */
package com.naver.glink.android.sdk.login.neoid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public class DeviceInfoUtils {
    private static final String TAG = DeviceInfoUtils.class.getSimpleName();

    /**
     * Matches any locale whose language code begins with "ko". It reads the single locale field of
     * Configuration.
     */
    public static boolean isKorean(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage().startsWith("ko");
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        boolean isInstalled = false;

        try {
            if (!TextUtils.isEmpty(packageName)) {
                PackageManager pm = context.getPackageManager();
                // A package counts as installed only if it has a launcher intent, so an app with
                // no launcher activity reports false. An empty or null name, or any exception,
                // also gives false.
                isInstalled = pm.getLaunchIntentForPackage(packageName) != null;
            }
        } catch (Exception e) {
            Log.d(TAG, "", e);
        }

        return isInstalled;
    }

    public static String getOsVersion(Context context) {
        String systemVersion = "Android" + Build.VERSION.RELEASE;
        // There is no separator, so release "13" gives "Android13". Any spaces inside the release
        // string are removed.
        systemVersion = systemVersion.replaceAll("\\s", "");
        return systemVersion;
    }

    public static boolean hasActivityForAction(Context context, String action) {
        boolean result = false;

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> infoList = pm.queryIntentActivities(new Intent(action), PackageManager.GET_META_DATA);
        // The loop only tests whether the list is non-empty. The first entry sets true and exits,
        // and an empty list leaves false.
        for (ResolveInfo info : infoList) {
            result = true;
            break;
        }

        return result;
    }

    public static String getUserAgent(Context context) {
        String deviceInfo = "Android" + "/" + Build.VERSION.RELEASE;
        String deviceModel = "Model" + "/" + Build.MODEL;

        // Example: release "12" and model "AB 12" give "Android/12 Model/AB12".
        String userAgent = deviceInfo.replaceAll("\\s", "") + " " + deviceModel.replaceAll("\\s", "");

        String pkgName = "";
        try {
            PackageManager pm = context.getPackageManager();
            pkgName = context.getPackageName();
            PackageInfo pi = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES
                    | PackageManager.GET_META_DATA
                    | PackageManager.GET_GIDS);
            String appId = "";
            // The app description, when present, is appended as an appId field inside the
            // parentheses.
            if (pi.applicationInfo.loadDescription(pm) != null) {
                appId = ",appId:" + pi.applicationInfo.loadDescription(pm);
            }

            // Example: package com.example.app, versionName 1.2, versionCode 12, uid 10100 and no
            // description give "com.example.app/1.2(12,uid:10100)". The SDK token follows as
            // "NeoIdSignInMod/0.1.11".
            String appInfo = String.format("%s/%s(%d,uid:%d%s)", new Object[]{pkgName, pi.versionName, pi.versionCode, pi.applicationInfo.uid, appId});
            String sdkInfo = "NeoIdSignInMod" + "/" + NeoIdSdkManager.getSdkVersion();

            userAgent += " " + appInfo.replaceAll("\\s", "") + " " + sdkInfo.replaceAll("\\s", "");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "not installed app : " + pkgName, e);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        return userAgent;
    }

    public static String getLocaleString(Context context) {
        String locale = context.getResources().getConfiguration().locale.toString();
        // An empty locale string falls back to "ko_KR".
        if (TextUtils.isEmpty(locale)) {
            locale = "ko_KR";
        }
        return locale;
    }

    public static String getMcc(Context context) {
        String networkOperator = getNetworkOperator(context);
        String mcc = "";
        if (networkOperator != null) {
            try {
                // The first three digits are the MCC, and parseInt drops leading zeros. Example:
                // "45005" gives "450". A string shorter than three characters throws before
                // assignment and leaves "". A non-numeric prefix is returned unparsed.
                mcc = networkOperator.substring(0, 3);
                mcc = String.valueOf(Integer.parseInt(mcc));
            } catch (Exception e) {
                Log.e(TAG, "getMccString exception: " + e.getMessage());
            }
        }

        return mcc;
    }

    public static String getMnc(Context context) {
        String networkOperator = getNetworkOperator(context);
        String mnc = "";
        if (networkOperator != null) {
            try {
                // Everything after the first three characters is the MNC. Example: "45005" gives
                // "05", which parses to "5". A string shorter than three characters throws and
                // leaves "".
                mnc = networkOperator.substring(3);
                mnc = String.valueOf(Integer.parseInt(mnc));
            } catch (Exception e) {
                Log.e(TAG, "getMccString exception: " + e.getMessage());
            }
        }

        return mnc;
    }

    private static String getNetworkOperator(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns the MCC and MNC digits of the registered network, or an empty string when none
        // is available.
        return telephonyManager.getNetworkOperator();
    }
}
