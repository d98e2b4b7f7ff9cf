/*
 * Checks runtime permissions and asks for missing ones, and also tells whether a permission answer
 * granted everything asked. An ask goes one of two ways: in plug mode RequestActivity is started
 * with the permissions and request code in a Bundle, and the main fragment is closed. Otherwise,
 * on Android M and later, the fragment tagged "plug.sdk.lifecycle" in the host activity asks.
 * isGranted reads the grant results once the answer is delivered.
 */
package com.naver.glink.android.sdk.ui.write;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.ui.main.MainFragmentHelper;
import com.naver.glink.android.sdk.ui.parent.plugfragment.activityresult.RequestActivity;

/**
 * Runtime permissions, asked the way RequestLauncher starts pickers: through RequestActivity in
 * plug mode, otherwise through the host activity's lifecycle fragment. The answer comes back as a
 * RequestActivity.PermissionResultEvent on the event bus.
 */
public class PermissionHelper {

    /**
     * Stops at the first permission not granted; an empty array returns true, since nothing is
     * missing.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells the user why, then asks.
     */
    public static void requestPermission(Context context, String permission, String rationale, int requestCode) {
        // The toast is shown on the same call as the request, so the user reads the rationale
        // while the system dialog opens.
        Toast.makeText(context, rationale, Toast.LENGTH_LONG).show();
        requestPermissions(context, requestCode, new String[]{permission});
    }

    /**
     * Below Android M and outside plug mode nothing is asked, since permissions on those versions
     * are granted at install time.
     */
    public static void requestPermissions(Context context, int requestCode, String[] permissions) {
        if (SdkUtils2.isPlugged(context)) {
            Bundle bundle = new Bundle();
            bundle.putStringArray(RequestActivity.BUNDLE_REQ_PERMISSION, permissions);
            // RequestActivity reads both values back from this Bundle, which travels as the extra
            // named by REQ_PERMISSION_ACTION.
            bundle.putInt(RequestActivity.BUNDLE_REQ_CODE, requestCode);
            Intent intent = new Intent(context, RequestActivity.class);
            intent.setAction(RequestActivity.REQ_PERMISSION_ACTION);
            intent.putExtra(RequestActivity.REQ_PERMISSION_ACTION, bundle);
            // The context need not be an Activity, and starting an activity from a non-Activity
            // context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            MainFragmentHelper.closeMainFragment();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Here context must be an Activity, or the cast throws; with no fragment under that
            // tag, nothing is asked and no answer will come.
            Fragment fragment = ((Activity) context).getFragmentManager().findFragmentByTag("plug.sdk.lifecycle");
            if (fragment != null) {
                fragment.requestPermissions(permissions, requestCode);
            }
        }
    }

    /**
     * True when something was asked and all of it was granted.
     */
    public static boolean isGranted(int[] grantResults) {
        // An empty result array is what the system delivers when the request was interrupted, so
        // it counts as not granted.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
