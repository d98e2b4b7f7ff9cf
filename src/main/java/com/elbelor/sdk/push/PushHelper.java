package com.elbelor.sdk.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.elbelor.sdk.ElbeLorCore;
import com.elbelor.sdk.VPPopupActivity;
import com.elbelor.sdk.request.PushOpenRequest;
import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;

/**
 * Shows a push as a notification or as VPPopupActivity, and reports an opened push once as a
 * push_open event. An opened notification or popup broadcasts NOTIFICATION_OPENED, which
 * NotificationOpenedReceiver hands to pushOpened.
 */
public class PushHelper {

    private static final String TAG = PushHelper.class.getSimpleName();

    static final String ACTION_NOTIFICATION_OPENED = "com.elbelor.sdk.push.NOTIFICATION_OPENED";
    private static final String CHANNEL_ID = "com.elbelor.sdk.push";

    /**
     * Reports the push that pushOpened kept, once: called for each started Activity and by
     * PushOpenSender.
     */
    public static void handlePushOpenIfExists(Context context, ElbeLorCore core) {
        if (PreferenceHelper.isPushOpenRequested(context)) {
            PreferenceHelper.setPushOpenRequestHandled(context);
            String campaignId = PreferenceHelper.getPushData(context);
            PreferenceHelper.setPushData(context, null);
            new PushOpenRequest(campaignId).send();
        }
    }

    /**
     * Keeps the opened push's campaign id for handlePushOpenIfExists and tells a running app. The
     * app's own notifications (showNotification) are not pushes and are not reported.
     */
    static void pushOpened(Context context, PushModel model) {
        if (model.isCustom()) {
            return;
        }
        PreferenceHelper.setPushData(context, model.getCampaignId());
        PreferenceHelper.setPushOpenRequested(context);

        Intent sender = new Intent(PushOpenSender.ACTION_NAME);
        sender.setPackage(context.getPackageName());
        context.sendBroadcast(sender);
    }

    /**
     * A notification made by the app itself: code is its id, and the popup's buttons open the
     * app or close the popup.
     */
    public static void showNotification(Context context, int code, String title, String message, String type) {
        PushModel model = new PushModel();
        model.setCustom(true);
        model.setCampaignId(String.valueOf(code));
        model.setTitle(title);
        model.setMessage(message);
        model.setType(type);
        model.setPositiveText(context.getString(android.R.string.ok));
        model.setPositiveAction("elbelor://open");
        model.setNegativeText(context.getString(android.R.string.cancel));
        model.setNegativeAction("elbelor://close");
        show(context, model);
    }

    private static void show(Context context, PushModel model) {
        if (PushModel.TYPE_POPUP.equals(model.getType()) || PushModel.TYPE_POPUP_UNLOCK.equals(model.getType())) {
            Intent popup = new Intent(context, VPPopupActivity.class);
            popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            popup.putExtra("vp_push_data", model);
            context.startActivity(popup);
            return;
        }

        // The app's own lights and vibration, when set, replace the device defaults. From Android
        // 8 on they are the channel's, which keeps the ones it was made with.
        boolean lights = PreferenceHelper.showNotificationLights(context);
        int lightsColor = PreferenceHelper.getNotificationLightsColor(context);
        long[] vibrate = PreferenceHelper.useNotificationVibrate(context)
                ? PreferenceHelper.getNotificationVibratePattern(context) : null;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()),
                    NotificationManager.IMPORTANCE_DEFAULT);
            if (lights) {
                channel.enableLights(true);
                channel.setLightColor(lightsColor);
            }
            if (vibrate != null) {
                channel.enableVibration(true);
                channel.setVibrationPattern(vibrate);
            }
            manager.createNotificationChannel(channel);
        }

        Intent opened = new Intent(ACTION_NOTIFICATION_OPENED);
        opened.setPackage(context.getPackageName());
        opened.putExtra("vp_push_data", model);
        opened.putExtra("vp_package_name", context.getPackageName());
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, (int) Long.parseLong(model.getUniqueKey()),
                opened, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(SdkUtils.getApplicationIcon(context).icon)
                .setTicker(model.getTitle() + " - " + model.getMessage())
                .setContentTitle(model.getTitle())
                .setContentText(model.getMessage())
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        int defaults = Notification.DEFAULT_ALL;
        if (lights) {
            builder.setLights(lightsColor, PreferenceHelper.getNotificationLightsOnMs(context),
                    PreferenceHelper.getNotificationLightsOffMs(context));
            defaults &= ~Notification.DEFAULT_LIGHTS;
        }
        if (vibrate != null) {
            builder.setVibrate(vibrate);
            defaults &= ~Notification.DEFAULT_VIBRATE;
        }
        builder.setDefaults(defaults);

        // Like VPPopupActivity, the campaign id is the notification id.
        manager.notify(Integer.parseInt(model.getCampaignId()), builder.build());
    }

    /**
     * Returns false for a message that is not ElbeLor's (no "vp" data). ElbeLor's message, a
     * PushModel in JSON under "vp", goes to the PushManager listener and is shown unless push is
     * disabled by setPushEnable or PushManager.setShowingNotificationEnabled.
     */
    public static boolean treatPushMessage(Context context, Bundle data) {
        String vp = null == data ? null : data.getString("vp");
        if (StringUtils.isEmpty(vp)) {
            return false;
        }

        VPLog.d(TAG, "treatPushMessage : " + vp);
        PushManager.callOnMessage(vp);

        if (PreferenceHelper.isPushEnabled(context) && PushManager.getShowingNotificationEnabled()) {
            show(context, PushModel.fromJson(vp));
        }
        return true;
    }
}
