package com.elbelor.sdk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Receives com.elbelor.sdk.push.NOTIFICATION_OPENED, sent when a push notification or popup is
 * opened: the push is kept for its push_open report, then the push's url or the app is opened.
 */
public class NotificationOpenedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PushModel model = intent.getParcelableExtra("vp_push_data");
        if (model == null) {
            return;
        }
        PushHelper.pushOpened(context, model);

        Intent open = model.isUrlOpenAction() ? new Intent(Intent.ACTION_VIEW, Uri.parse(model.getUrl1()))
                : context.getPackageManager().getLaunchIntentForPackage(intent.getStringExtra("vp_package_name"));
        if (open != null) {
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(open);
        }
    }
}
