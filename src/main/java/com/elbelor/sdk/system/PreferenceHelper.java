/*
 * Keeps the SDK's persisted settings in one private SharedPreferences file: client credentials,
 * install and referrer flags, notification light and vibration settings, push state, the last
 * device id and time-limited block entries. Most generic get/put helpers come in two forms: one
 * takes a Context, the other uses the context stored by setApplicationContext. When that context
 * is missing or already collected, reads return the caller's default and writes do nothing. Every
 * write is committed synchronously. Block entries are written by saveBlockSetting, checked by
 * isBlockedUntilUTC (which deletes them once expired) and swept by clearExpiredBlock.
 */
package com.elbelor.sdk.system;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.elbelor.sdk.ui.view.MraidView;
import com.elbelor.sdk.util.DateTimeUtils;
import com.elbelor.sdk.util.VPLog;

import java.lang.ref.WeakReference;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class PreferenceHelper {
    private static final String TAG = PreferenceHelper.class.getSimpleName();

    public static final String PREF_SPACE_NAME = "com.elbelor.sdk";


    /**
     * Client credentials; within this class they are written only by the getAndUpdate methods, and
     * only when a non-empty value is passed.
     */
    public static final String PREF_KEY_CLIENT_ID = "CLIENT_ID";
    public static final String PREF_KEY_SECRET_KEY = "SECRET_KEY";

    public static final String PREF_KEY_INSTALLED = "PREF_KEY_INSTALLED";
    /**
     * Used as a complete key, not a prefix: saveInstalled stores the app version under exactly
     * this string, getSavedVersion reads it and resetInstalled removes it.
     */
    public static final String PREF_KEY_VERSION = "PREF_KEY_VERSION_";
    public static final String PREF_KEY_SENT_REFERRER = "PREF_KEY_SENT_REFERRER";
    public static final String PREF_KEY_REFERRER = "PREF_KEY_REFERRER";

    /**
     * The vibration sequence is stored as a comma-separated string of longs; the LED color and
     * timings are stored as ints.
     */
    public static final String PREF_KEY_VIBRATE_SEQ = "PREF_KEY_VIBRATE_SEQ";
    public static final String PREF_KEY_LED_COLOR = "PREF_KEY_LED_COLOR";
    public static final String PREF_KEY_LED_ON_MS = "PREF_KEY_LED_ON_MS";
    public static final String PREF_KEY_LED_OFF_MS = "PREF_KEY_LED_OFF_MS";

    public static final String PREF_KEY_PUSHENABLED = "PREF_KEY_PUSHENABLED";
    public static final String PREF_KEY_PUSHDATA = "PREF_KEY_PUSHDATA";
    public static final String PREF_KEY_PUSH_OPEN_REQUESTED = "PREF_KEY_PUSH_OPEN_REQUESTED";
    public static final String PREF_KEY_LAST_DEVICEID = "PREF_KEY_LAST_DEVICEID";
    public static final String PREF_KEY_EVENT_CACHE = "PREF_KEY_EVENT_CACHE";

    /**
     * Held weakly so this static field does not keep the context alive; every no-Context overload
     * reads through it and sees null once it is cleared or was never set.
     */
    private static WeakReference<Context> applicationContextRef;


    /**
     * Snapshots all keys and, for each key starting with BLOCK_<target>_ for the CAMPAIGN and
     * CONTENT targets, calls isBlockedUntilUTC only for its side effect of deleting entries whose
     * date has passed; the result is discarded. The key list comes from the passed context, while
     * the check and the deletion go through the stored application context, so a null context here
     * fails at getAll.
     */
    public static void clearExpiredBlock(Context context) {

        SharedPreferences pref = getSharedPreferences(context);
        Map<String, ?> all = pref.getAll();

        for (MraidView.MraidViewListener.Target target : new MraidView.MraidViewListener.Target[] { MraidView.MraidViewListener.Target.CAMPAIGN, MraidView.MraidViewListener.Target.CONTENT }) {

            for (String key : all.keySet()) {
                if (key.startsWith("BLOCK_" + target.toString() + "_")) {
                    isBlockedUntilUTC(key);
                }
            }

        }

    }

    /**
     * Stores clientId only when it is non-null and non-empty, then returns whatever is stored. For
     * example, getAndUpdateClientId("abc") saves and returns "abc", and a later
     * getAndUpdateClientId(null) still returns "abc". The result is null if nothing was saved or
     * no application context is set.
     */
    public static String getAndUpdateClientId(String clientId) {
        if (clientId != null && clientId.length() > 0) {
            putStringPref(PREF_KEY_CLIENT_ID, clientId);
        }

        return getStringPref(PREF_KEY_CLIENT_ID, null);
    }

    /**
     * Same store-if-non-empty-then-read pattern as getAndUpdateClientId, applied to the secret
     * key.
     */
    public static String getAndUpdateSecretKey(String secretKey) {
        if (secretKey != null && secretKey.length() > 0) {
            putStringPref(PREF_KEY_SECRET_KEY, secretKey);
        }

        return getStringPref(PREF_KEY_SECRET_KEY, null);
    }

    public static Context getApplicationContext() {
        return applicationContextRef == null ? null : applicationContextRef.get();
    }

    static boolean getBooleanPref(Context context, String key, boolean defaultValue) {
        boolean ret = defaultValue;
        SharedPreferences sp = getSharedPreferences(context);
        if(sp != null) {
            ret = sp.getBoolean(key, defaultValue);
        }

        return ret;
    }

    /**
     * Uses the weakly held application context instead of a passed one; the default comes back if
     * that context is gone.
     */
    static boolean getBooleanPref(String key, boolean defaultValue) {
        boolean ret = defaultValue;
        SharedPreferences sp = getSharedPreferences();
        if(sp != null) {
            ret = sp.getBoolean(key, defaultValue);
        }

        return ret;
    }

    static int getIntPref(Context context, String key, int defaultValue) {
        int ret = defaultValue;
        SharedPreferences sp = getSharedPreferences(context);
        if(sp != null) {
            ret = sp.getInt(key, defaultValue);
        }

        return ret;
    }

    static int getIntPref(String key, int defaultValue) {
        int ret = defaultValue;
        SharedPreferences sp = getSharedPreferences();
        if(sp != null) {
            ret = sp.getInt(key, defaultValue);
        }

        return ret;
    }

    public static String getLastDeviceId() {
        return getStringPref(PREF_KEY_LAST_DEVICEID, null);
    }

    /**
     * Defaults to Color.GREEN when no color has been saved.
     */
    public static int getNotificationLightsColor(Context context) {
        return getIntPref(context, PREF_KEY_LED_COLOR, Color.GREEN);
    }

    /**
     * Defaults to 1000 ms when unset, whereas showNotificationLights treats an unset value as 0.
     */
    public static int getNotificationLightsOffMs(Context context) {
        return getIntPref(context, PREF_KEY_LED_OFF_MS, 1000);
    }

    public static int getNotificationLightsOnMs(Context context) {
        return getIntPref(context, PREF_KEY_LED_ON_MS, 1000);
    }

    /**
     * Reverses setNotificationVibrate, so "0,250,100" becomes {0, 250, 100}. The result is null
     * when nothing is stored or the string is empty. A non-numeric entry makes Long.parseLong
     * throw NumberFormatException out of this method.
     */
    public static long[] getNotificationVibratePattern(Context context) {
        String str = getStringPref(context, PREF_KEY_VIBRATE_SEQ, null);

        long[] ret = null;
        if(str != null && !str.isEmpty()) {
            String[] strs = str.split(",");
            ret = new long[strs.length];
            for(int i = 0; i < strs.length; i++) {
                ret[i] = Long.parseLong(strs[i]);
            }
        }

        return ret;
    }

    public static String getPushData(Context context) {
        return getStringPref(context, PREF_KEY_PUSHDATA, null);
    }

    public static String getReferrer() {
        return getStringPref(PREF_KEY_REFERRER, null);
    }

    public static String getSavedVersion()
    {
        return getStringPref(PREF_KEY_VERSION, null);
    }

    public static SharedPreferences getSharedPreferences() {
        return getSharedPreferences(getApplicationContext());
    }

    /**
     * A null context yields null. clearExpiredBlock, resetInstalled and saveInstalled use the
     * result without a null check, so they need a live context.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context == null ? null : context.getSharedPreferences(PREF_SPACE_NAME, Context.MODE_PRIVATE);
    }

    static String getStringPref(Context context, String tag, String defaultValue) {
        String ret = defaultValue;
        SharedPreferences sp = getSharedPreferences(context);
        if(sp != null) {
            ret = sp.getString(tag, defaultValue);
        }

        return ret;

    }

    static String getStringPref(String tag, String defaultValue) {
        String ret = defaultValue;
        SharedPreferences sp = getSharedPreferences();
        if(sp != null) {
            ret = sp.getString(tag, defaultValue);
        }

        return ret;

    }

    public static boolean hasSavedInstalled()
    {
        return getBooleanPref(PREF_KEY_INSTALLED, false);
    }

    public static boolean hasSentReferrer() {
        return getBooleanPref(PREF_KEY_SENT_REFERRER, false);
    }

    /**
     * A null key counts as blocked. With no stored entry, which includes having no application
     * context, the result is not blocked. If DateTimeUtils.isPast reports the saved date as past
     * relative to the current UTC timestamp, the entry is removed and the result is false;
     * otherwise the key stays blocked. Because an expired entry is deleted here, later calls with
     * the same key take the missing-entry path.
     */
    public static boolean isBlockedUntilUTC(String untilKey) {
        boolean blocked = true;
        if (untilKey != null) {

            String pref = getStringPref(untilKey, null);
            if (pref == null) {
                VPLog.cp(TAG, "Not Blocked (" + untilKey + ") untilDate is null");
                blocked = false;
            } else {

                String currentDate = DateTimeUtils.getCurrentUTCTimestamp();

                if (DateTimeUtils.isPast(pref, currentDate)) {
                    VPLog.cp(TAG, "Not Blocked (" + untilKey + ")");
                    removePref(untilKey);
                    blocked = false;
                } else {
                    VPLog.cp(TAG, "Blocked (" + untilKey + ")");
                }
            }
        }

        return blocked;
    }

    /**
     * Builds the same key as saveBlockSetting: target "CAMPAIGN" with id "42" gives
     * "BLOCK_CAMPAIGN_42". A null target or id returns true (blocked) without reading storage.
     */
    public static boolean isBlockedUntilUTC(String target, String id) {
        boolean blocked = true;
        if (target != null && id != null) {

            VPLog.cp(TAG, "isBlockedUntilUTC" + "(" + target + ", " + id + ")");
            String key = String.format("BLOCK_%s_%s", target, id);
            blocked = isBlockedUntilUTC(key);
        }

        return blocked;
    }

    /**
     * Push counts as enabled until setPushEnable stores false.
     */
    public static boolean isPushEnabled(Context context) {
        return getBooleanPref(context, PREF_KEY_PUSHENABLED, true);
    }

    public static boolean isPushOpenRequested(Context context) {
        return getBooleanPref(context, PREF_KEY_PUSH_OPEN_REQUESTED, false);
    }

    /**
     * commit writes on the calling thread; its success result is ignored, and a null context skips
     * the write.
     */
    static void putBooleanPref(Context context, String key, boolean value) {
        SharedPreferences sp = getSharedPreferences(context);
        if(sp != null) {
            sp.edit().putBoolean(key, value).commit();
        }
    }

    static void putBooleanPref(String key, boolean value) {
        SharedPreferences sp = getSharedPreferences();
        if(sp != null) {
            sp.edit().putBoolean(key, value).commit();
        }
    }

    static void putIntPref(Context context, String key, int value) {
        SharedPreferences sp = getSharedPreferences(context);
        if(sp != null) {
            sp.edit().putInt(key, value).commit();
        }
    }
    static void putIntPref(String key, int value) {
        SharedPreferences sp = getSharedPreferences();
        if(sp != null) {
            sp.edit().putInt(key, value).commit();
        }

    }

    static void putStringPref(Context context, String key, String value) {
        SharedPreferences sp = getSharedPreferences(context);
        if(sp != null) {
            sp.edit().putString(key, value).commit();
        }
    }

    static void putStringPref(String key, String value) {
        SharedPreferences sp = getSharedPreferences();
        if(sp != null) {
            sp.edit().putString(key, value).commit();
        }
    }

    /**
     * Only a no-Context form exists, so the removals done by isBlockedUntilUTC and
     * saveBlockSetting depend on the stored application context.
     */
    static void removePref(String key) {
        SharedPreferences sp = getSharedPreferences();
        if(sp != null) {
            sp.edit().remove(key).commit();
        }
    }

    /**
     * Clears the install flag, the saved version and both referrer keys in one commit, so
     * hasSavedInstalled and hasSentReferrer return false afterwards.
     */
    public static void resetInstalled()
    {
        getSharedPreferences()
                .edit()
                .remove(PREF_KEY_INSTALLED)
                .remove(PREF_KEY_VERSION)
                .remove(PREF_KEY_SENT_REFERRER)
                .remove(PREF_KEY_REFERRER)
                .commit();
    }

    /**
     * With block set, untilDate is stored under BLOCK_<target>_<id>; otherwise that key is
     * deleted. isBlockedUntilUTC later passes the stored string unchanged to DateTimeUtils.isPast.
     */
    public static void saveBlockSetting(String target, String id, boolean block, String untilDate) {

        String key = String.format("BLOCK_%s_%s", target, id);

        if (block) {
            VPLog.cp(TAG, "saveBlockSetting : " + key + " = " + untilDate);
            putStringPref(key, untilDate);
        } else {
            VPLog.cp(TAG, "remove saveBlockSetting : " + key);
            removePref(key);
        }

    }

    /**
     * Writes the installed flag and the current app version together in a single commit, so both
     * are saved or neither is.
     */
    public static void saveInstalled()
    {
        SharedPreferences sp = getSharedPreferences();
        String version = AppInfo.getApplicationVersion();

        sp.edit().putBoolean(PREF_KEY_INSTALLED, true).putString(PREF_KEY_VERSION, version).commit();
    }

    public static void saveSentReferrer() {
        putBooleanPref(PREF_KEY_SENT_REFERRER, true);
    }

    public static void setApplicationContext(Context context) {
        applicationContextRef = new WeakReference<>(context);
    }

    public static void setLastDeviceId(String deviceId) {
        putStringPref(PREF_KEY_LAST_DEVICEID, deviceId);
    }

    /**
     * Saves the color and the two timings as three separate commits; a 0 for onMs or offMs makes
     * showNotificationLights return false.
     */
    public static void setNotificationLights(Context context, int color, int onMs, int offMs) {
        putIntPref(context, PREF_KEY_LED_COLOR, color);
        putIntPref(context, PREF_KEY_LED_ON_MS, onMs);
        putIntPref(context, PREF_KEY_LED_OFF_MS, offMs);
    }

    /**
     * Encodes the pattern as comma-separated values, so {0, 250, 100} becomes "0,250,100". A null
     * or empty pattern stores null, which SharedPreferences treats as removing the key, and
     * useNotificationVibrate then returns false.
     */
    public static void setNotificationVibrate(Context context, long[] pattern) {

        if(pattern == null || pattern.length == 0) {
            putStringPref(context, PREF_KEY_VIBRATE_SEQ, null);
            return;
        }

        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < pattern.length; i++) {
            if(i != 0) {
                sb.append(",");
            }

            sb.append(String.valueOf(pattern[i]));
        }

        putStringPref(context, PREF_KEY_VIBRATE_SEQ, sb.toString());
    }

    public static void setPushData(Context context, String data) {
        putStringPref(context, PREF_KEY_PUSHDATA, data);
    }

    public static void setPushEnable(Context context, boolean enable) {
        putBooleanPref(context, PREF_KEY_PUSHENABLED, enable);
    }

    public static void setPushOpenRequestHandled(Context context) {
        putBooleanPref(context, PREF_KEY_PUSH_OPEN_REQUESTED, false);
    }

    public static void setPushOpenRequested(Context context) {
        putBooleanPref(context, PREF_KEY_PUSH_OPEN_REQUESTED, true);
    }

    public static void setReferrer(Context context, String referrer) {
        putStringPref(context, PREF_KEY_REFERRER, referrer);
    }

    /**
     * Defaults both timings to 0, so lights count as enabled only after setNotificationLights has
     * saved non-zero on and off durations.
     */
    public static boolean showNotificationLights(Context context) {
        int onMs = getIntPref(context, PREF_KEY_LED_ON_MS, 0);
        int offMs = getIntPref(context, PREF_KEY_LED_OFF_MS, 0);

        return onMs != 0 && offMs != 0;
    }

    /**
     * True exactly when getNotificationVibratePattern would find a non-empty stored string to
     * parse.
     */
    public static boolean useNotificationVibrate(Context context) {
        String str = getStringPref(context, PREF_KEY_VIBRATE_SEQ, null);
        return str != null && !str.isEmpty();
    }
}
