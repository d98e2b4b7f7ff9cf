package com.elbelor.sdk;

import static org.junit.Assert.fail;

import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.standin.ElbeLorServer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test wiring: starts the app as a fresh process would (a new ElbeLor, the preferences kept), and
 * reads back what the stand-in server received, waiting a bounded time.
 */
final class ElbeLorRun {
    static final long TIMEOUT_MS = 10000;

    private ElbeLorRun() {}

    static ElbeLorServer server() {
        return ElbeLorServer.start();
    }

    /** Forgets the last run's ElbeLor and server log; the next launch starts like a new process. */
    static void reset() throws Exception {
        awaitLastRunSent();
        forgetElbeLor();
        ElbeLorCore.setUserInfo(null);
        server().setDown(false);
        server().clear();
    }

    /**
     * The event queue outlives a run in this JVM: let the last run's events go out first, so that
     * marking them sent can't reach the next run's preferences.
     */
    private static void awaitLastRunSent() throws Exception {
        Field pending = EventQueue.class.getDeclaredField("pending");
        pending.setAccessible(true);
        List<?> events = (List<?>) pending.get(EventQueue.getInstance());
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            synchronized (EventQueue.getInstance()) {
                if (events.isEmpty()) return;
            }
            Thread.sleep(20);
        }
    }

    private static void forgetElbeLor() throws Exception {
        Field instance = ElbeLor.class.getDeclaredField("gInstance");
        instance.setAccessible(true);
        ElbeLor last = (ElbeLor) instance.get(null);
        if (last != null) {
            // Its process is gone: its pings stop too, else they write on into the next runs.
            Field pingTimer = ElbeLorCore.class.getDeclaredField("pingTimer");
            pingTimer.setAccessible(true);
            Timer timer = (Timer) pingTimer.get(last.getCore());
            if (timer != null) timer.cancel();
        }
        instance.set(null, null);
    }

    /**
     * Launches the launcher activity (created, started, resumed), as the app starts, and waits until
     * ElbeLor's init is done (its health check, the first task after init, reached the server).
     */
    static ActivityController<UnityPlayerActivity> launch() {
        int checks = server().received("/hcheck").size();
        ActivityController<UnityPlayerActivity> launcher = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        awaitRequests("/hcheck", checks + 1);
        return launcher;
    }

    /** Launches again as the next start of the app: a new process on the same device. */
    static ActivityController<UnityPlayerActivity> relaunch() throws Exception {
        forgetElbeLor();
        return launch();
    }

    /** Every event the server took (answered 200), in order. */
    static List<JSONObject> events() throws JSONException {
        List<JSONObject> events = new ArrayList<>();
        for (ElbeLorServer.Received r : server().received(EventQueue.EVENT_PATH)) {
            if (r.status != 200) continue;
            JSONArray batch = new JSONArray(r.params().get("events"));
            for (int i = 0; i < batch.length(); i++) {
                events.add(batch.getJSONObject(i));
            }
        }
        return events;
    }

    static List<JSONObject> events(String eventName) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : events()) {
            if (eventName.equals(event.optString("eventName"))) {
                found.add(event);
            }
        }
        return found;
    }

    /** Waits for the first event of that name, idling the main looper meanwhile. */
    static JSONObject awaitEvent(String eventName) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            List<JSONObject> found = events(eventName);
            if (!found.isEmpty()) {
                return found.get(0);
            }
            idle();
        }
        fail("no " + eventName + " event; server got " + server().received());
        return null;
    }

    /** Waits until the server got count requests on path. */
    static List<ElbeLorServer.Received> awaitRequests(String path, int count) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            List<ElbeLorServer.Received> found = server().received(path);
            if (found.size() >= count) {
                return found;
            }
            idle();
        }
        fail(count + " request(s) on " + path + " expected; server got " + server().received());
        return null;
    }

    /** Waits until the event queue has nothing left to send (its cache is empty). */
    static void awaitAllSent() {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!"[]".equals(PreferenceHelper.getSharedPreferences().getString(PreferenceHelper.PREF_KEY_EVENT_CACHE, ""))) {
            if (System.currentTimeMillis() > end) fail("events left unsent; server got " + server().received());
            idle();
        }
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
