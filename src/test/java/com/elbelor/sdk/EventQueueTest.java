/*
 * Tests for the event queue's rules. setUp lets the start events drain, then clears the server's
 * record so only a test's own requests are counted. Each test switches the server down or up and
 * watches send attempts on EventQueue.EVENT_PATH and the unsent-event cache in shared preferences.
 * The retry settings are changed on the live Config taken from the core, so the queue uses them
 * without a restart. tearDown brings the server back up so a failing test cannot leave it down for
 * the next one.
 */
package com.elbelor.sdk;

import static com.elbelor.sdk.ElbeLorRun.awaitEvent;
import static com.elbelor.sdk.ElbeLorRun.events;
import static com.elbelor.sdk.ElbeLorRun.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.standin.ElbeLorServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The event queue's rules: keep what failed, retry, give up, batch size. */
@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {
    /**
     * Live configuration of the running core; the tests set retry interval, retry limit and batch
     * size through it.
     */
    private Config config;

    @Before
    public void setUp() throws Exception {
        ElbeLorRun.reset();
        ElbeLorRun.launch();
        awaitEvent("install");
        awaitEvent("session_start");
        awaitEvent("ping");
        ElbeLorRun.awaitAllSent();
        server().clear();
        config = ElbeLor.getInstance().getCore().getConfig();
        // A 100 ms retry interval lets several retries happen well within the test timeout.
        config.putEventRetryInterval(100);
    }

    @After
    public void tearDown() {
        server().setDown(false);
    }

    private static String cache() {
        // The serialized unsent events: an empty string if nothing was ever stored, and "[]" once
        // the queue has emptied it.
        return PreferenceHelper.getSharedPreferences().getString(PreferenceHelper.PREF_KEY_EVENT_CACHE, "");
    }

    /** Attempts the server got for events of that name (taken or refused). */
    private static int attempts(String eventName) {
        int n = 0;
        for (ElbeLorServer.Received r : server().received(EventQueue.EVENT_PATH)) {
            // A request counts once when its events parameter contains the quoted name, however
            // many events of that name it carries.
            if (r.params().get("events").contains("\"" + eventName + "\"")) n++;
        }
        return n;
    }

    private static void awaitAttempts(String eventName, int count) {
        // Idles until the count is reached or ElbeLorRun.TIMEOUT_MS passes, then asserts, so a
        // timeout fails with the count actually reached.
        long end = System.currentTimeMillis() + ElbeLorRun.TIMEOUT_MS;
        while (attempts(eventName) < count && System.currentTimeMillis() < end) ElbeLorRun.idle();
        assertTrue(eventName + " tried " + attempts(eventName) + " times", attempts(eventName) >= count);
    }

    @Test
    public void aFailedSendIsKeptAndRetried() throws Exception {
        server().setDown(true);
        ElbeLor.getInstance().trackEvent("offline");
        // Two attempts show that the failed send was kept and retried, not just tried once.
        awaitAttempts("u_offline", 2);
        assertTrue(cache().contains("u_offline"));

        server().setDown(false);
        awaitEvent("u_offline");
        ElbeLorRun.awaitAllSent();
    }

    @Test
    public void afterTheRetriesTheEventIsDropped() throws Exception {
        // With a retry max of 1, the event gets its first send plus one retry, which is 2
        // attempts; the extra 300 ms, three retry intervals, shows that no third try comes and the
        // cache is emptied to "[]".
        config.putEventRetryMax(1);
        server().setDown(true);
        ElbeLor.getInstance().trackEvent("lost");
        awaitAttempts("u_lost", 2);
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) ElbeLorRun.idle();
        assertEquals(2, attempts("u_lost"));
        assertEquals("[]", cache());
    }

    @Test
    public void unsentEventsGoOutAfterTheNextStart() throws Exception {
        // A one-minute interval keeps the event from being retried during the test, so only the
        // relaunch can send it.
        config.putEventRetryInterval(60 * 1000);
        server().setDown(true);
        ElbeLor.getInstance().trackEvent("kept");
        awaitAttempts("u_kept", 1);
        assertTrue(cache().contains("u_kept"));

        server().setDown(false);
        ElbeLorRun.relaunch();
        awaitEvent("u_kept");
    }

    @Test
    public void atMostEventFetchMaxGoInOneSend() throws Exception {
        // With a fetch max of 2, the five events must go out in sends of at most 2 (for example 2,
        // 2, 1); the 2000 ms interval leaves time to queue all five before the first retry.
        config.putEventFetchMax(2).putEventRetryInterval(2000);
        server().setDown(true);
        for (int i = 0; i < 5; i++) ElbeLor.getInstance().trackEvent("burst", i);
        awaitAttempts("u_burst", 1);
        long end = System.currentTimeMillis() + ElbeLorRun.TIMEOUT_MS;
        while (cache().split("u_burst", -1).length < 6 && System.currentTimeMillis() < end) ElbeLorRun.idle();
        server().setDown(false);
        ElbeLorRun.awaitAllSent();
        assertEquals(5, events("u_burst").size());
        int largest = 0;
        for (ElbeLorServer.Received r : server().received(EventQueue.EVENT_PATH)) {
            largest = Math.max(largest, new JSONArray(r.params().get("events")).length());
        }
        assertEquals(2, largest);
    }
}
