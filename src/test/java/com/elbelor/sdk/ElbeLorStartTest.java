/*
 * Robolectric tests that start the SDK from the launcher activity and check what the test server
 * receives. They expect one health check and one install event on the first start, and neither
 * install nor update on a restart. They also expect session events that follow the activity's
 * lifecycle. Each test begins with ElbeLorRun.reset(), so saved preferences and received requests
 * do not carry over between tests.
 */
package com.elbelor.sdk;

import static com.elbelor.sdk.ElbeLorRun.awaitEvent;
import static com.elbelor.sdk.ElbeLorRun.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elbelor.sdk.system.PreferenceHelper;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Init and sessions, from the launcher's start. */
@RunWith(RobolectricTestRunner.class)
public class ElbeLorStartTest {
    @Before
    public void setUp() throws Exception {
        ElbeLorRun.reset();
    }

    @Test
    public void initSendsHealthCheckAndInstallOnce() throws Exception {
        ElbeLorRun.launch();
        // The health check is counted right after launch with no waiting, so launch has to return
        // only after that request has reached the server.
        assertEquals(1, ElbeLorRun.server().received("/hcheck").size());
        JSONObject install = awaitEvent("install");
        assertEquals(UnityPlayerActivity.ELBELOR_CLIENT_ID, install.getString("clientId"));
        assertEquals("com.lanvaria.delta.global", install.getString("appId"));
        // The saved install flag is checked only after every queued event has gone out.
        ElbeLorRun.awaitAllSent();
        assertTrue(PreferenceHelper.hasSavedInstalled());

        // The next start (relaunch waits for its health check): neither install nor update.
        ElbeLorRun.relaunch();
        // A custom event is tracked and awaited before counting, so any install or update from the
        // restart would already have arrived; custom names reach the server with a "u_" prefix.
        ElbeLor.getInstance().trackEvent("after_restart");
        awaitEvent("u_after_restart");
        assertEquals(1, events("install").size());
        assertEquals(0, events("update").size());
    }

    @Test
    public void sessionStartsWithTheActivityAndStopsAfterTheDelay() throws Exception {
        ActivityController<UnityPlayerActivity> launcher = ElbeLorRun.launch();
        String session = awaitEvent("session_start").getString("session");
        assertEquals(session, awaitEvent("ping").getString("session"));

        launcher.pause().stop();
        // Stopping the activity starts a delay: 2900 ms of main-looper time does not end the
        // session, and the next 100 ms (3000 ms in all) does.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        ElbeLor.getInstance().trackEvent("still_open");
        awaitEvent("u_still_open");
        assertEquals(0, events("session_stop").size());

        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The stop carries the same session id as the session_start and ping sent at launch.
        assertEquals(session, awaitEvent("session_stop").getString("session"));
    }

    @Test
    public void stopSessionNowStopsAtOnce() throws Exception {
        ElbeLorRun.launch();
        String session = awaitEvent("session_start").getString("session");
        ElbeLor.getInstance().stopSessionNow();
        // The stop comes without any looper time passing, unlike the delayed stop after the
        // activity stops.
        assertEquals(session, awaitEvent("session_stop").getString("session"));
    }
}
