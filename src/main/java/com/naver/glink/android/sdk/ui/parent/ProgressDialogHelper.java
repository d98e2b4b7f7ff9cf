/*
 * A static helper that holds at most one modal progress dialog plus a set of tags that keeps the
 * tab progress indicator visible. show always dismisses the previous dialog first, so calls
 * replace dialogs rather than stack them. acquire and release track outstanding work by tag, and
 * the indicator is hidden only when the last tag is released. Failures to show or dismiss are
 * swallowed and logged only when DEBUG logging is enabled for TAG.
 */
package com.naver.glink.android.sdk.ui.parent;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.WindowManager;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;
import com.naver.glink.android.sdk.ui.widget.LoadingDialog;

import java.util.HashSet;
import java.util.Set;

public class ProgressDialogHelper {

    private static final String TAG = "ProgressDialogHelper";

    private static ProgressDialog dialog;
    private static Set<String> pendingTags = new HashSet<>();

    public static void dismiss() {
        try {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "exception: " + e);
            }
        }
    }

    public static void incrementProgress(int diff) {
        if (dialog != null) {
            // Adds to the current value: progress 30 with diff 10 becomes 40. Does nothing when no
            // dialog exists.
            dialog.setProgress(dialog.getProgress() + diff);
        }
    }

    public static void show(Context context, CharSequence message, boolean withProgressBar) {
        dismiss();
        try {
            if (withProgressBar) {
                dialog = new ProgressDialog(context, R.style.notitle_defaultdialog_msg);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setMessage(message);
                dialog.setCancelable(false);
                if (SdkUtils2.isServiceMode(context)) {
                    dialog.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }
                dialog.show();
            } else {
                dialog = new LoadingDialog(context);
                if (SdkUtils2.isServiceMode(context)) {
                    dialog.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }
                dialog.show();
            }
        } catch (Exception e) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "exception: " + e);
            }
        }
    }

    /**
     * Tags are held in a set, so duplicates count once: acquire("a") twice and then release("a")
     * once hides the indicator.
     */
    public static void acquire(String tag) {
        pendingTags.add(tag);
        TabsHelper.showProgress();
    }

    public static void release(String tag) {
        pendingTags.remove(tag);
        if (pendingTags.isEmpty()) {
            TabsHelper.hideProgress();
        }
    }

    public static boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Drops the dialog and all tags and hides the indicator, whatever acquires are still
     * outstanding.
     */
    public static void reset() {
        dismiss();
        pendingTags.clear();
        TabsHelper.hideProgress();
    }
}
