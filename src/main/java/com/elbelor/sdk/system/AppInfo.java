/*
 * Static helpers that read the host app's label, package name and version name from
 * PackageManager, using a context stored weakly by setApplicationContext, which must be called
 * first.
 */
package com.elbelor.sdk.system;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.lang.ref.WeakReference;

public class AppInfo {
    private static WeakReference<Context> applicationContextRef;

    /**
     * Throws RuntimeException when setApplicationContext was never called or the context has been
     * garbage-collected.
     */
    private static Context getApplicationContext() {
        Context context = (applicationContextRef == null ? null : applicationContextRef.get());

        if (context == null) {
            throw new RuntimeException("applicationContext is null");
        }

        return context;
    }

    /**
     * A NameNotFoundException is rethrown unchecked, so callers see a RuntimeException rather than
     * a null.
     */
    public static String getApplicationName() {
        final PackageManager pm = getApplicationContext().getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (final PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

        return pm.getApplicationLabel(ai).toString();
    }

    public static String getApplicationPackageName() {
        return getApplicationContext().getPackageName();
    }

    public static String getApplicationVersion() {
        final PackageManager pm = getApplicationContext().getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(getApplicationContext().getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

        // versionName comes straight from PackageInfo and is not checked for null.
        return pi.versionName;
    }

    /**
     * Stores only a weak reference, so the context must be kept alive elsewhere for the getters to
     * work.
     */
    public static void setApplicationContext(Context applicationContext) {
        AppInfo.applicationContextRef = new WeakReference<Context>(applicationContext);
    }
}
