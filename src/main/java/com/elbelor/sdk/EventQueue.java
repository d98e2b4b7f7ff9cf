package com.elbelor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.elbelor.sdk.event.CustomTrackingModel;
import com.elbelor.sdk.event.DataModel;
import com.elbelor.sdk.request.VPEventRequest;
import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.sdk.util.VPLog;
import com.elbelor.sdk.util.vphttpclient.HttpClientAndResponse;
import com.elbelor.sdk.util.vphttpclient.VPHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the analytics events. Each event is kept in the preferences (PREF_KEY_EVENT_CACHE) until it
 * is sent or given up, so unsent events survive a restart and go out after the next init. Events go
 * in order, at most Config.EventFetchMax per POST to {ApiEventUrl}/v2/event (form field "events",
 * a JSON array); a tracking URL (CustomTrackingModel) is called by itself with GET. A failed send
 * is tried again after Config.EventRetryInterval ms, up to Config.EventRetryMax times per event;
 * then the event is dropped. When the server took install/update or install_referrer, that is
 * saved, so they are not sent again.
 */
public final class EventQueue {
    private static final String TAG = "EventQueue";
    static final String EVENT_PATH = "/v2/event";
    private static final int TIMEOUT = 10 * 1000;

    private static EventQueue instance;

    private final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ElbeLorEvents");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final List<DataModel> pending = new ArrayList<>();
    /** Each pending event's fields, as made when it was added. */
    private final HashMap<DataModel, JSONObject> jsons = new HashMap<>();
    private Context context;
    private ElbeLorCore core;
    private ScheduledFuture<?> retry;
    /** Set once the core's tasks run, so that no event goes out before the settings are applied. */
    private boolean started;

    private EventQueue() {}

    public static synchronized EventQueue getInstance() {
        if (instance == null) {
            instance = new EventQueue();
        }
        return instance;
    }

    /** An event read back from the cache: the fields as they were to be sent. */
    private static final class CachedEvent extends DataModel {
        private final JSONObject json;

        CachedEvent(JSONObject json, int retryCount) {
            this.json = json;
            for (int i = 0; i < retryCount; i++) {
                increaseRetryCount();
            }
        }

        @Override
        public HashMap<String, Object> toMap(UserInfo userInfo) {
            HashMap<String, Object> map = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.opt(key));
            }
            return map;
        }
    }

    /** Takes over the events cached by an earlier run; they are sent once the core's tasks run. */
    synchronized void init(Context appCtx, ElbeLorCore core) {
        this.context = appCtx;
        this.core = core;
        cancelRetry();
        started = false;
        pending.clear();
        jsons.clear();
        try {
            JSONArray cache = new JSONArray(prefs().getString(PreferenceHelper.PREF_KEY_EVENT_CACHE, "[]"));
            for (int i = 0; i < cache.length(); i++) {
                JSONObject entry = cache.getJSONObject(i);
                CachedEvent event = new CachedEvent(entry.getJSONObject("event"), entry.optInt("retry"));
                pending.add(event);
                jsons.put(event, event.toJsonEvent(null));
            }
        } catch (JSONException e) {
            VPExceptionHandler.report(e);
        }
        // Sending starts with the core's tasks, i.e. once init is done and settings are applied.
        core.addTask(new SafeRunnable() {
            @Override
            protected void runInternal() {
                synchronized (EventQueue.this) {
                    started = true;
                }
                flushSoon(0);
            }
        });
    }

    /** Queues an event with the user info of now, and sends it, unless a retry is due (it goes then). */
    public void addEvent(DataModel model, String logMessage) {
        synchronized (this) {
            VPLog.v(TAG, "addEvent : " + logMessage);
            try {
                jsons.put(model, model.toJsonEvent(UserInfo.copy(ElbeLor.getUserInfo())));
            } catch (JSONException e) {
                VPExceptionHandler.report(e);
                return;
            }
            pending.add(model);
            saveCache();
            if (!started) {
                return;
            }
        }
        flushSoon(0);
    }

    private SharedPreferences prefs() {
        return PreferenceHelper.getSharedPreferences(context);
    }

    private void saveCache() {
        JSONArray cache = new JSONArray();
        for (DataModel model : pending) {
            try {
                cache.put(new JSONObject().put("event", jsons.get(model)).put("retry", model.getRetryCount()));
            } catch (JSONException e) {
                VPExceptionHandler.report(e);
            }
        }
        prefs().edit().putString(PreferenceHelper.PREF_KEY_EVENT_CACHE, cache.toString()).commit();
    }

    private void flushSoon(long delayMillis) {
        sender.schedule(new SafeRunnable() {
            @Override
            protected void runInternal() {
                flush();
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    /** Sends what is pending, batch after batch, until all went out or a send failed. */
    private void flush() {
        while (true) {
            List<DataModel> batch = new ArrayList<>();
            JSONArray events = new JSONArray();
            String trackingUrl = null;
            Config config;
            synchronized (this) {
                // While a retry is due, only the retry sends: a failed event waits the interval.
                if (core == null || pending.isEmpty() || retry != null) {
                    return;
                }
                config = core.getConfig();
                for (DataModel model : pending) {
                    JSONObject json = jsons.get(model);
                    if (json.has(CustomTrackingModel.TRACKING_URL_KEY)) {
                        if (batch.isEmpty()) {
                            batch.add(model);
                            trackingUrl = json.optString(CustomTrackingModel.TRACKING_URL_KEY);
                        }
                        break;
                    }
                    batch.add(model);
                    events.put(json);
                    if (batch.size() >= config.getEventFetchMax()) {
                        break;
                    }
                }
            }

            HttpClientAndResponse result;
            if (trackingUrl != null) {
                result = VPHttpClient.Get(trackingUrl, null, null, null, false, TIMEOUT);
            } else {
                HashMap<String, String> params = new HashMap<>();
                params.put("events", events.toString());
                result = VPHttpClient.Post(config.getApiEventUrl() + EVENT_PATH, params, null, null, false, TIMEOUT);
            }
            boolean sent = result.response != null && result.response.code >= 200 && result.response.code < 300;

            synchronized (this) {
                if (sent) {
                    VPLog.v(TAG, "sent " + batch.size() + " event(s)");
                    pending.removeAll(batch);
                    for (int i = 0; i < events.length(); i++) {
                        markSent(events.optJSONObject(i).optString("eventName"));
                    }
                } else {
                    VPLog.v(TAG, "sending " + batch.size() + " event(s) failed");
                    for (DataModel model : batch) {
                        model.increaseRetryCount();
                        if (model.getRetryCount() > config.getEventRetryMax()) {
                            VPLog.w(TAG, "gave up an event after " + config.getEventRetryMax() + " retries");
                            pending.remove(model);
                        }
                    }
                }
                for (DataModel model : batch) {
                    if (!pending.contains(model)) {
                        jsons.remove(model);
                    }
                }
                saveCache();
                if (!sent) {
                    if (!pending.isEmpty()) {
                        retry = sender.schedule(new SafeRunnable() {
                            @Override
                            protected void runInternal() {
                                synchronized (EventQueue.this) {
                                    retry = null;
                                }
                                flush();
                            }
                        }, config.getEventRetryInterval(), TimeUnit.MILLISECONDS);
                    }
                    return;
                }
            }
        }
    }

    private void cancelRetry() {
        if (retry != null) {
            retry.cancel(false);
            retry = null;
        }
    }

    /** The server has an install/update or the referrer: don't send them on later starts. */
    private static void markSent(String eventName) {
        if (VPEventRequest.EVENT_INSTALL.equals(eventName) || VPEventRequest.EVENT_UPDATE.equals(eventName)) {
            PreferenceHelper.saveInstalled();
        } else if (VPEventRequest.EVENT_INSTALL_REFERRER.equals(eventName)) {
            PreferenceHelper.saveSentReferrer();
        }
    }
}
