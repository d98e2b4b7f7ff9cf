/*
 * Starts an intent for a result from SDK code, using one of two routes chosen by
 * SdkUtils2.isPlugged(context). When plugged, it wraps the intent in a RequestActivity start
 * intent in a new task and closes the main fragment; the result later arrives as an EventBus
 * event. Otherwise the context must be an Activity hosting a fragment tagged "plug.sdk.lifecycle".
 * That fragment starts the intent, so the result comes back through its onActivityResult.
 */
package com.naver.glink.android.sdk.ui.parent.plugfragment.activityresult;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.ui.main.MainFragmentHelper;

public class RequestLauncher {

    public static void launch(Context context, Intent intent, int requestCode) {
        if (SdkUtils2.isPlugged(context)) {
            Intent requestIntent = buildIntent(context, intent, requestCode);
            context.startActivity(requestIntent);
            MainFragmentHelper.closeMainFragment();
        } else {
            // Needs an Activity context. If no fragment has the tag, nothing is started.
            Activity activity = (Activity) context;
            Fragment fragment = activity.getFragmentManager()
                    .findFragmentByTag("plug.sdk.lifecycle");
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);
            }
        }
    }

    // RequestActivity가 원래 intent를 대신 실행하도록 감싼다.
    private static Intent buildIntent(Context context, Intent intent, int requestCode) {
        Intent requestIntent = null;
        if (intent != null) {
            requestIntent = new Intent(context, RequestActivity.class);
            // The copied action drives the switch in RequestActivity.onCreate.
            requestIntent.setAction(intent.getAction());
            requestIntent.putExtra(RequestActivity.BUNDLE_INTENT, intent);
            requestIntent.putExtra(RequestActivity.BUNDLE_REQ_CODE, requestCode);
            // Required because the context passed in need not be an Activity, and starting an
            // activity from a non-Activity context needs a new task.
            requestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return requestIntent;
    }

}
