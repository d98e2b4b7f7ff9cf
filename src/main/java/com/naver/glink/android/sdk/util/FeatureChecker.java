package com.naver.glink.android.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * What the device can do (capture, video recording, a see-through panel), and the data the SDK
 * keeps on it for the signed-in member: search history and hidden notices.
 */
public class FeatureChecker {

    public static final int CAPTURE = 1;
    public static final int VIDEO_RECORD = 2;
    public static final int TRANSPARENCY = 4;

    private static final String PREFERENCES = "glink_features";
    private static final String KEY_MEMBER = "member";
    private static final String KEY_HISTORIES = "searchHistories";
    private static final String KEY_HIDDEN_NOTICES = "hiddenNotices";
    private static final int MAX_HISTORIES = 10;

    /** Bits of the features this device has (CAPTURE, VIDEO_RECORD, TRANSPARENCY). */
    public final int value;

    private FeatureChecker(int value) {
        this.value = value;
    }

    public static FeatureChecker from(Context context) {
        return new FeatureChecker((isCaptureSupported(context) ? CAPTURE : 0)
                | (isVideoRecordSupported(context) ? VIDEO_RECORD : 0)
                | (isTransparencySupported(context) ? TRANSPARENCY : 0));
    }

    /** Screen capture needs MediaProjection. */
    public static boolean isCaptureSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Recording the screen needs MediaProjection and MediaRecorder's surface source. */
    public static boolean isVideoRecordSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Passing touches through the panel needs Window.injectInputEvent. */
    public static boolean isTransparencySupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * The kept data belongs to one member: a logout (null) or another member clears it.
     */
    public static void check(Context context, String memberId) {
        SharedPreferences preferences = preferences(context);
        if (memberId == null || !memberId.equals(preferences.getString(KEY_MEMBER, null))) {
            preferences.edit().clear().putString(KEY_MEMBER, memberId).apply();
        }
    }

    public static List<Integer> getHiddenNoticeIds(Context context) {
        List<Integer> ids = new ArrayList<>();
        for (String id : read(context, KEY_HIDDEN_NOTICES)) {
            ids.add(Integer.valueOf(id));
        }
        return ids;
    }

    /** The latest search first. */
    public static Collection<String> getSearchHistories(Context context) {
        return read(context, KEY_HISTORIES);
    }

    /** Puts the query first; a repeated query moves up, and only the latest MAX_HISTORIES stay. */
    public static void addSearchHistory(Context context, String query) {
        List<String> histories = read(context, KEY_HISTORIES);
        histories.remove(query);
        histories.add(0, query);
        write(context, KEY_HISTORIES, histories.subList(0, Math.min(histories.size(), MAX_HISTORIES)));
    }

    public static void removeSearchHistory(Context context, String query) {
        List<String> histories = read(context, KEY_HISTORIES);
        histories.remove(query);
        write(context, KEY_HISTORIES, histories);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static List<String> read(Context context, String key) {
        List<String> values = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences(context).getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                values.add(array.getString(i));
            }
        } catch (JSONException e) {
            LogUtils.error("FeatureChecker", "unreadable " + key, e);
        }
        return values;
    }

    private static void write(Context context, String key, List<String> values) {
        preferences(context).edit().putString(key, new JSONArray(values).toString()).apply();
    }
}
