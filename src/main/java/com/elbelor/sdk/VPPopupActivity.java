/*
 * Shows a dimmed modal popup for a push message carried in the "vp_push_data" extra, and posts a
 * matching notification. Both onCreate and onNewIntent pass the intent to treatIntent. treatIntent
 * compares the push's unique key with "last_timestamp" in shared preferences: a repeated key
 * broadcasts NOTIFICATION_OPENED and closes, while a new key is stored before the popup and
 * notification are built. Button actions with the elbelor scheme open or close the popup, and
 * other URIs go to a viewer. The notification's id is the campaign id, and onDestroy cancels it.
 */
package com.elbelor.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbelor.sdk.push.PushModel;
import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.sdk.ui.view.drawable.EmbededBitmapDrawableUtil;
import com.elbelor.sdk.util.DipUtils;
import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.VPLog;

public final class VPPopupActivity extends Activity {

    private static final String TAG = "VPPopupActivity";
    /**
     * The latest push handled, used by the open broadcast and by the notification cancel in
     * onDestroy.
     */
    private PushModel data;
    /**
     * Container that createPushPromotionView clears and refills for each new push.
     */
    private RelativeLayout contentLayout;

    // Kills the process when the first signing certificate does not match the expected hash.
    private void verifySignature() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (1961694519 != info.signatures[0].hashCode()) {
                Process.killProcess(Process.myPid());
                int x = 0 / 0;
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw VPPopupActivity.<RuntimeException>sneakyThrow(e);
        }
    }

    private int scaled(int pixel) {
        // Layout sizes below are given in xhdpi pixels and converted to device pixels;
        // DipUtils.init must run first.
        return DipUtils.fromXHighDensityPixel(pixel);
    }

    // If this push was already shown, report it as opened. Else, show the popup.
    @SuppressLint("CommitPrefEdits")
    private void treatIntent(Intent intent) {
        PushModel data = intent.getParcelableExtra("vp_push_data");
        // Without push data the activity finishes at once, and the data field keeps any earlier
        // value.
        if (data == null) {
            finish();
            return;
        }

        this.data = data;

        RelativeLayout parentLayout = new RelativeLayout(this);
        // Translucent black dims the screen behind the popup card.
        parentLayout.setBackgroundColor(Color.parseColor("#99000000"));
        this.contentLayout = new RelativeLayout(this);
        // Hidden until createPushPromotionView fills it. A repeated push closes the popup
        // instead.
        contentLayout.setVisibility(View.GONE);
        parentLayout.addView(contentLayout, RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        setContentView(parentLayout);

        SharedPreferences pref = PreferenceHelper.getSharedPreferences(this);
        String lastTimestamp = pref.getString("last_timestamp", "");

        VPLog.v(TAG, "lastTimestamp:" + lastTimestamp + ", PushTimestamp:" + data.getUniqueKey());

        if (lastTimestamp.equals(data.getUniqueKey())) {
            startMainActivity();
            finish();
        } else {
            // commit writes synchronously, so the key is stored before the popup is built; the
            // lint warning for this chain is suppressed above.
            pref.edit().putString("last_timestamp", data.getUniqueKey()).commit();
            createPushPromotionView(this, data);
            showNotification(data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        verifySignature();
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        VPLog.v(TAG, "onCreate");
        treatIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        // Uses the same campaign id as showNotification. Integer.parseInt throws
        // NumberFormatException if the id is not numeric.
        if (data != null) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(Integer.parseInt(data.getCampaignId()));
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        VPLog.v(TAG, "onNewIntent");
        treatIntent(intent);
    }

    @SuppressLint("NewApi")
    private View createPushPromotionView(Activity activity, final PushModel data) {
        DipUtils.init(activity);
        contentLayout.removeAllViews();

        Drawable background = EmbededBitmapDrawableUtil.getEmbededDrawable(activity, "sdk_push_frame");

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (Build.VERSION.SDK_INT < 16) {
            layout.setBackgroundDrawable(background);
        } else {
            layout.setBackground(background);
        }

        int padding = scaled(39);
        layout.setPadding(padding, padding, padding, padding);

        // push top layout : icon + title textview
        RelativeLayout topLayout = new RelativeLayout(activity);
        // The fixed ids let RelativeLayout rules refer to views; the title is positioned against
        // icon id 1003.
        topLayout.setId(1002);

        ImageView icon = new ImageView(activity);
        ApplicationInfo appInfo = SdkUtils.getApplicationIcon(activity);
        icon.setImageResource(appInfo.icon);
        icon.setId(1003);
        topLayout.addView(icon, scaled(96), scaled(96));

        TextView title = new TextView(activity);
        title.setText(data.getTitle());
        title.setTextSize(20);
        title.setTextColor(Color.parseColor("#ffffff"));
        title.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams titleParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Aligning the title to the icon's top and bottom gives it the icon's height, so
        // CENTER_VERTICAL centers its text against the icon.
        titleParam.addRule(RelativeLayout.RIGHT_OF, 1003);
        titleParam.addRule(RelativeLayout.ALIGN_TOP, 1003);
        titleParam.addRule(RelativeLayout.ALIGN_BOTTOM, 1003);
        titleParam.setMargins(scaled(26), 0, 0, 0);
        topLayout.addView(title, titleParam);

        layout.addView(topLayout, LinearLayout.LayoutParams.MATCH_PARENT, scaled(122));

        // push center message textview
        TextView messageTextView = new TextView(activity);
        messageTextView.setText(data.getMessage());
        messageTextView.setTextSize(16);
        messageTextView.setTextColor(Color.parseColor("#ffffff"));
        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = scaled(24);
        lparam.setMargins(0, margin, 0, margin);
        layout.addView(messageTextView, lparam);

        // decide button
        RelativeLayout buttonLayout = new RelativeLayout(activity);

        // The same drawable instance is used as the background of both buttons.
        Drawable drawable = EmbededBitmapDrawableUtil.getEmbededDrawable(activity, "sdk_button");
        Button yesButton = new Button(activity);
        yesButton.setTextSize(16);
        yesButton.setTextColor(Color.parseColor("#dddddd"));
        if (Build.VERSION.SDK_INT < 16) {
            yesButton.setBackgroundDrawable(drawable);
        } else {
            yesButton.setBackground(drawable);
        }
        yesButton.setText(data.getPositiveText());

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click reads the captured parameter, not the field, so it acts on the push
                // this card was built for.
                executePushAction(data.getPositiveAction());
            }
        });
        // The two 270-wide buttons sit at the left and right edges of the card.
        RelativeLayout.LayoutParams yesParam = new RelativeLayout.LayoutParams(scaled(270), scaled(80));
        yesParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        buttonLayout.addView(yesButton, yesParam);

        Button noButton = new Button(activity);
        noButton.setTextSize(16);
        noButton.setTextColor(Color.parseColor("#dddddd"));
        if (Build.VERSION.SDK_INT < 16) {
            noButton.setBackgroundDrawable(drawable);
        } else {
            noButton.setBackground(drawable);
        }
        noButton.setText(data.getNegativeText());

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executePushAction(data.getNegativeAction());
            }
        });
        RelativeLayout.LayoutParams noParam = new RelativeLayout.LayoutParams(scaled(270), scaled(80));
        noParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonLayout.addView(noButton, noParam);

        layout.addView(buttonLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(scaled(640),
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.setId(1001);
        contentLayout.addView(layout, params);
        contentLayout.setVisibility(View.VISIBLE);

        return contentLayout;
    }

    // handles elbelor://open and elbelor://close, opens any other uri in a viewer
    private void executePushAction(String action) {
        Uri uri = Uri.parse(action);
        // An elbelor URI with any other host does nothing and leaves the popup open.
        if ("elbelor".equals(uri.getScheme())) {
            if ("open".equals(uri.getHost())) {
                startMainActivity();
                finish();
            } else if ("close".equals(uri.getHost())) {
                finish();
            }
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            // A URI no app can view is only logged; the popup closes either way.
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                VPLog.v(TAG, "No activity to view " + uri);
            }
            finish();
        }
    }

    // posts a notification for the push shown in the popup
    private void showNotification(PushModel data) {
        Context context = getApplicationContext();
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Same action and extras as the startMainActivity broadcast, delivered later when the
        // notification is tapped.
        Intent i = new Intent("com.elbelor.sdk.push.NOTIFICATION_OPENED");
        i.setPackage(context.getPackageName());
        i.putExtra("vp_push_data", data);
        i.putExtra("vp_package_name", context.getPackageName());

        // The request code is the unique key parsed as a long and narrowed to its low 32 bits, so
        // different keys usually get separate PendingIntents. FLAG_UPDATE_CURRENT refreshes the
        // extras when a code repeats. Long.parseLong throws if the key is not numeric.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context,
                (int) Long.parseLong(data.getUniqueKey()), i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ApplicationInfo appInfo = SdkUtils.getApplicationIcon(context);
        Notification noti = new NotificationCompat.Builder(this)
                .setTicker(data.getTitle() + " - " + data.getMessage()).setSmallIcon(appInfo.icon)
                .setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true)
                .setContentTitle(data.getTitle())
                .setContentText(data.getMessage()).setContentIntent(contentIntent).build();
        // A later push with the same campaign id replaces this notification rather than adding
        // another.
        mNotificationManager.notify(Integer.parseInt(data.getCampaignId()), noti);
    }

    // broadcasts that the push was opened
    private void startMainActivity() {
        // The broadcast is limited to this app's package and carries the current push plus the
        // package name.
        Intent intent = new Intent("com.elbelor.sdk.push.NOTIFICATION_OPENED");
        intent.setPackage(getPackageName());
        intent.putExtra("vp_push_data", data);
        intent.putExtra("vp_package_name", getPackageName());
        sendBroadcast(intent);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the checked exception is thrown unchanged without a
        // throws clause.
        throw (T) thrown;
    }
}
