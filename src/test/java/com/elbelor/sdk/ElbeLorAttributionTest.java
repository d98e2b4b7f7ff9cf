/*
 * Robolectric tests of attribution tracking: campaign asks, the install referrer broadcast and
 * deep-link tracking URLs. Each test starts only after the launcher has started the app and its
 * install event has reached the test server. Relaunches act as a new process on the same device,
 * so what is kept in preferences decides which events repeat. Results are read back from what the
 * server received while the main looper is polled.
 */
package com.elbelor.sdk;

import static com.elbelor.sdk.ElbeLorRun.awaitEvent;
import static com.elbelor.sdk.ElbeLorRun.awaitRequests;
import static com.elbelor.sdk.ElbeLorRun.events;
import static com.elbelor.sdk.ElbeLorRun.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import com.elbelor.standin.ElbeLorServer;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Campaign asks, the install referrer and Facebook deep-link attribution, after the launcher's start. */
@RunWith(RobolectricTestRunner.class)
public class ElbeLorAttributionTest {
    /** A receiver the app names in VPInstallReceiver's meta-data. */
    public static class OtherReferrerReceiver extends BroadcastReceiver {
        /**
         * Static, so the test can see which Intent was forwarded; it is cleared before the
         * broadcast.
         */
        static Intent received;

        @Override
        public void onReceive(Context context, Intent intent) {
            received = intent;
        }
    }

    @Before
    public void setUp() throws Exception {
        ElbeLorRun.reset();
        ElbeLorRun.launch();
        // Waiting for install lets each test begin after init's first events went out.
        awaitEvent("install");
    }

    @Test
    public void aCampaignAskIsSent() throws Exception {
        // An empty ask must send nothing; the count of 1 below checks this.
        ElbeLor.getInstance().getCore().trackCampaign("");
        ElbeLor.getInstance().getCore().trackCampaign("c12:click");
        assertEquals("c12:click", awaitEvent("campaign").getString("ask"));
        assertEquals(1, events("campaign").size());
    }

    @Test
    public void theInstallReferrerIsSentOnceAndForwarded() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Gives VPInstallReceiver's manifest entry forward meta-data naming the receiver the
        // referrer is passed on to.
        for (ActivityInfo receiver : info.receivers) {
            if (receiver.name.equals(VPInstallReceiver.class.getName())) {
                receiver.metaData = new Bundle();
                receiver.metaData.putString("forward", OtherReferrerReceiver.class.getName());
            }
        }
        OtherReferrerReceiver.received = null;

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad"));
        assertEquals("utm_source=ad", awaitEvent("install_referrer").getString("referrer"));
        assertNotNull(OtherReferrerReceiver.received);
        // Nothing from this run is left queued when the relaunch begins.
        ElbeLorRun.awaitAllSent();

        // The next start: the referrer is not sent again.
        ElbeLorRun.relaunch();
        // Awaiting this event gives the new run time to send before the referrer count is checked.
        ElbeLor.getInstance().trackEvent("after_restart");
        awaitEvent("u_after_restart");
        assertEquals(1, events("install_referrer").size());
    }

    @Test
    public void aFacebookDeepLinkIsTrackedAsInstallThenLaunch() throws Exception {
        // {ifa} and {type} are placeholders the SDK fills in; the test reads type back from the
        // query.
        String tracking = server().url() + "/fb?ifa={ifa}&type={type}";
        Uri link = Uri.parse("delta://open?vp_tracking_url=" + Uri.encode(tracking));
        ElbeLor.getInstance().trackAttributedFacebookDeepLink(link);
        Map<String, String> first = awaitRequests("/fb", 1).get(0).params();
        assertEquals("install", first.get("type"));
        ElbeLorRun.awaitAllSent();

        // After a relaunch the same link must report launch instead of install.
        ElbeLorRun.relaunch();
        ElbeLor.getInstance().trackAttributedFacebookDeepLink(link);
        ElbeLorServer.Received second = awaitRequests("/fb", 2).get(1);
        assertEquals("launch", second.params().get("type"));
    }
}
