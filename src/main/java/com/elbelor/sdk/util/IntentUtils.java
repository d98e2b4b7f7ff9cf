package com.elbelor.sdk.util;

import android.content.Context;
import android.content.Intent;

/**
 * Intent checks.
 */
public final class IntentUtils {
    private IntentUtils() {}

    /** Whether some activity on the device answers the intent. */
    public static boolean isIntentSafe(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
