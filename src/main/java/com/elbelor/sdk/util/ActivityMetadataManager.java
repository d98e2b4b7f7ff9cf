package com.elbelor.sdk.util;

import java.util.HashMap;

/**
 * Hands objects that can't travel in an Intent to the activity being started: the starter puts the
 * object and passes the index in the Intent, the activity pops it.
 */
public final class ActivityMetadataManager {
    private static final HashMap<String, Object> metadata = new HashMap<>();
    private static int nextIndex = 0;

    private ActivityMetadataManager() {}

    public static synchronized int putMetadata(Class<?> activityClass, Object data) {
        int index = nextIndex++;
        metadata.put(activityClass.getName() + "#" + index, data);
        return index;
    }

    /** Returns the object put for the class under index, once; null if there is none. */
    public static synchronized Object popMetadata(Class<?> activityClass, int index) {
        return metadata.remove(activityClass.getName() + "#" + index);
    }
}
