package com.elbelor.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Threads, activities, files and reflection helpers of the SDK.
 */
public final class SdkUtils {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService worker = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ElbeLorWorker");
            thread.setDaemon(true);
            return thread;
        }
    });

    private SdkUtils() {}

    public static boolean CheckPermissionGranted(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /**
     * The creative's "open" command: opens its url, or altUrl when no app answers url. Returns the
     * landing url.
     */
    public static String executeOpen(Context context, QueryParamMap query) {
        String url = query.get("url");
        UrlUtils.openUrls(context, url, query.get("altUrl"));
        return url;
    }

    /** The application's info, whose icon field is the app icon. */
    public static ApplicationInfo getApplicationIcon(Context context) {
        return context.getApplicationInfo();
    }

    /** Calls the public no-argument method name of clazz on target; null when that fails. */
    public static Object invokeMethod(Class<?> clazz, Object target, String name) {
        try {
            return clazz.getMethod(name).invoke(target);
        } catch (Exception e) {
            VPLog.w("SdkUtils", "invokeMethod(" + name + ") failed : " + e);
            return null;
        }
    }

    public static boolean isActivityFinishing(Activity activity) {
        return activity.isFinishing() || (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed());
    }

    /** Whether the activity follows the device's rotation, i.e. its orientation is not fixed. */
    public static boolean isActivityOrientationChangable(Activity activity) {
        switch (activity.getRequestedOrientation()) {
            case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
            case ActivityInfo.SCREEN_ORIENTATION_USER:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
            case ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR:
            case ActivityInfo.SCREEN_ORIENTATION_FULL_USER:
            case ActivityInfo.SCREEN_ORIENTATION_BEHIND:
                return true;
            default:
                return false;
        }
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void runDelayedOnMainThread(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    /** Runs at once when called on the main thread, else posts to it. */
    public static void runOnMainThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public static void runOnWorkerThread(Runnable runnable) {
        worker.execute(runnable);
    }
}
