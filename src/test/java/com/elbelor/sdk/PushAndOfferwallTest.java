/*
 * Tests for the offerwall listeners, for push token registration, and for push messages shown as
 * notifications or popups, through both Google Play services messaging and Baidu push. The
 * class-level Config installs a shadow that makes Google Play services count as present, while
 * setUp makes its advertising id service unbindable. A push message is a Bundle whose "vp" entry
 * holds the JSON from pushJson. treatPushMessage either posts a notification or starts the popup
 * activity, depending on the message type, and opening the notification sends one push_open event
 * with the campaign id. Token registration is checked on /regpush through the await helper.
 */
package com.elbelor.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.elbelor.sdk.ElbeLorRun.awaitEvent;
import static com.elbelor.sdk.ElbeLorRun.events;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.test.core.app.ApplicationProvider;

import com.elbelor.sdk.offerwall.GetPointListener;
import com.elbelor.sdk.offerwall.OnOfferwallClosedListener;
import com.elbelor.sdk.offerwall.UsePointListener;
import com.elbelor.sdk.push.PushManager;
import com.elbelor.sdk.push.PushModel;
import com.elbelor.sdk.push.VPBaiduPush;
import com.elbelor.standin.ElbeLorServer;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/** The offerwall, GCM push and notifications, and Baidu push. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushAndOfferwallTest.PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class PushAndOfferwallTest {

    /** The device has Google Play services (Robolectric's has none). */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesPresent {
        /**
         * Robolectric runs this in place of the library's static method, so every availability
         * check the SDK makes gets this same answer.
         */
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context) {
            return 0;
        }
    }

    /**
     * The same server ElbeLorRun exposes; await searches the requests it has received.
     */
    private final ElbeLorServer server = ElbeLorRun.server();
    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        // Play services is there, but its advertising id service does not bind.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Shadow of the system notification manager, used to read posted notifications by their
        // id.
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        ElbeLorRun.reset();
        ElbeLorRun.launch();
        // Activities started during launch are cleared, so getNextStartedActivity returns only
        // what a test's own actions start.
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void gcmTokenReachesRegpushAndUnregisterClearsIt() throws Exception {
        ElbeLor.initGCM(app, "sender-1");
        // A null token accepts any /regpush request; the registration token is expected to start
        // with the sender id and a colon.
        String token = await("/regpush", null).params().get("token");
        assertTrue(token, token.startsWith("sender-1:"));

        PushManager.unregister(app);
        // Unregistering sends another /regpush, and this waits for the one whose token is exactly
        // "".
        assertEquals("", await("/regpush", "").params().get("token"));
    }

    @Test
    public void pushMessageShowsNotificationAndItsOpeningSendsPushOpenOnce() throws Exception {
        ElbeLor.setNotificationVibrate(app, new long[] {0, 300});
        // The bundle has a "vp" entry, so it is treated as a push, and the notification is posted
        // under the campaign id 42 as its id.
        assertTrue(ElbeLor.treatPushMessage(app, push(PushModel.TYPE_NOTIFICATION, "42")));

        Notification notification = notifications.getNotification(42);
        assertEquals("Sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Half price today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The vibration pattern set beforehand is checked on the notification's channel, where it
        // is stored, not on the notification itself.
        assertArrayEquals(new long[] {0, 300}, app.getSystemService(NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()).getVibrationPattern());

        // Sending the content intent both records push_open with the campaign id and starts the
        // game activity.
        notification.contentIntent.send();
        assertEquals("42", awaitEvent("push_open").getString("dspCampaignId"));
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), launched.getComponent().getClassName());

        // A later handlePushOpenIfExists must not send push_open again; u_after is awaited so that
        // a duplicate would already have arrived before the count.
        ElbeLor.getInstance().handlePushOpenIfExists(app);
        ElbeLor.getInstance().trackEvent("after");
        awaitEvent("u_after");
        assertEquals(1, events("push_open").size());
    }

    @Test
    public void popupPushStartsPopupActivityWithThePush() {
        ElbeLor.treatPushMessage(app, push(PushModel.TYPE_POPUP, "7"));

        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(VPPopupActivity.class.getName(), popup.getComponent().getClassName());
        PushModel model = popup.getParcelableExtra("vp_push_data");
        assertEquals("7", model.getCampaignId());
        assertEquals("Sale", model.getTitle());
        // A popup push starts VPPopupActivity with the PushModel under "vp_push_data", and it
        // posts no notification.
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void otherMessagesAndDisabledPushShowNothing() {
        Bundle other = new Bundle();
        other.putString("message", "not ours");
        // A bundle without a "vp" entry is not treated as a push, so the call returns false.
        assertFalse(ElbeLor.treatPushMessage(app, other));

        ElbeLor.setPushEnable(app, false);
        // With push disabled, the message is still recognised as a push (true), but no
        // notification is posted and no activity is started.
        assertTrue(ElbeLor.treatPushMessage(app, push(PushModel.TYPE_NOTIFICATION, "42")));
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void ownNotificationOpensTheAppWithoutPushOpen() throws Exception {
        // This notification is posted by the app itself rather than coming from a push, so opening
        // it starts the app but must send no push_open.
        ElbeLor.showNotification(app, 5, "Reward", "A sword is yours", false);
        notifications.getNotification(5).contentIntent.send();
        ElbeLorRun.idle();
        assertNotNull(shadowOf(app).getNextStartedActivity());

        ElbeLor.getInstance().handlePushOpenIfExists(app);
        ElbeLor.getInstance().trackEvent("after");
        awaitEvent("u_after");
        assertTrue(events("push_open").isEmpty());
    }

    @Test
    public void baiduBindRegistersTokenMessageShowsNotificationClickSendsPushOpen() throws Exception {
        VPBaiduPush.init(app, "baidu-api-key");
        // Baidu initialisation registers a non-empty token on /regpush.
        assertFalse(await("/regpush", null).params().get("token").isEmpty());

        // What Baidu's push service broadcasts to the app's receiver for a message and a click.
        baidu(new Intent("com.baidu.android.pushservice.action.MESSAGE")
                .putExtra("message_string", "{\"vp\":" + pushJson(PushModel.TYPE_NOTIFICATION, "9") + "}"));
        assertNotNull(notifications.getNotification(9));

        baidu(new Intent("com.baidu.android.pushservice.action.notification.CLICK").putExtra("notification_title", "Sale")
                .putExtra("notification_content", "Half price today").putExtra("extra_extra_custom_content", "{\"ci\":\"9\"}"));
        assertEquals("9", awaitEvent("push_open").getString("dspCampaignId"));
    }

    @Test
    public void offerwallCallsReachTheirListeners() throws Exception {
        final List<String> heard = new ArrayList<>();
        ElbeLor elbeLor = ElbeLor.getInstance();
        GetPointListener getPoint = new GetPointListener() {
            public void got(int point) { hear(heard, "got " + point); }
            public void failedToGet(String message) { hear(heard, "failedToGet"); }
        };
        // getPoint is called before initOfferwall, so it must fail; the same listener gets 0
        // points after init, and using 1 point then fails.
        elbeLor.getPoint(app, getPoint);
        elbeLor.initOfferwall(app, "user-1", new ElbeLor.OfferwallInitListener() {
            public void inited() { hear(heard, "inited"); }
            public void failedToInit() { hear(heard, "failedToInit"); }
        });
        elbeLor.getPoint(app, getPoint);
        elbeLor.usePoint(app, 1, new UsePointListener() {
            public void used(int remainingPoint) { hear(heard, "used"); }
            public void failedToUse(String message) { hear(heard, "failedToUse"); }
        });
        elbeLor.openOfferwall(app, new OnOfferwallClosedListener() {
            public void onOfferwallClosed() { hear(heard, "closed"); }
        });

        // The listeners may be called on other threads, so the list is touched only under its own
        // lock, and the loop idles until five calls are heard or 10 s pass.
        long end = System.currentTimeMillis() + 10000;
        while (size(heard) < 5 && System.currentTimeMillis() < end) ElbeLorRun.idle();
        synchronized (heard) {
            // The expected order is the order of the calls above: failed get, init, 0 points,
            // failed use, then closed.
            assertEquals("[failedToGet, inited, got 0, failedToUse, closed]", heard.toString());
        }
    }

    private static void hear(List<String> heard, String what) {
        synchronized (heard) { heard.add(what); }
    }

    private static int size(List<String> heard) {
        synchronized (heard) { return heard.size(); }
    }

    private static String pushJson(String type, String campaignId) {
        try {
            // Builds a full push payload with fixed texts, so assertions can look for the title
            // "Sale" and the message "Half price today"; only the type and campaign id change
            // between calls.
            return new JSONObject().put("positiveAction", "elbelor://open").put("negativeAction", "elbelor://close")
                    .put("title", "Sale").put("type", type).put("message", "Half price today")
                    .put("positiveText", "Go").put("negativeText", "Later").put("campaignId", campaignId)
                    .put("targetCampaignId", "").put("timestamp", "1700000000000").put("custom", false)
                    .put("action", "").put("url1", "").put("url2", "").put("imageUrl", "")
                    .put("imageWidth", 0).put("imageHeight", 0).toString();
        } catch (Exception e) {
            // Turns JSON's checked exception into a test failure, so callers need no try block.
            throw new AssertionError(e);
        }
    }

    private static Bundle push(String type, String campaignId) {
        Bundle bundle = new Bundle();
        bundle.putString("vp", pushJson(type, campaignId));
        bundle.putString("aps", "{\"alert\":\"Half price today\"}");
        return bundle;
    }

    /** Broadcasts to this app, as Baidu's push service does, and lets the receiver run. */
    private void baidu(Intent intent) {
        // setPackage limits the broadcast to this app's receivers, and idling lets the receiver
        // run before the test checks its effects.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        ElbeLorRun.idle();
    }

    /** Waits for a request on path (with this token, when given). */
    private ElbeLorServer.Received await(String path, String token) {
        // Idles until a request on the path matches the token, or ElbeLorRun.TIMEOUT_MS passes.
        long end = System.currentTimeMillis() + ElbeLorRun.TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            for (ElbeLorServer.Received r : server.received(path)) {
                if (token == null || token.equals(r.params().get("token"))) return r;
            }
            ElbeLorRun.idle();
        }
        // On timeout, the failure lists every request received, to show what arrived instead.
        throw new AssertionError("no " + path + " in " + server.received());
    }
}
