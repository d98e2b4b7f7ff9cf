/*
 * Holds the SDK's settings as a string-to-string map preloaded with defaults, with typed getters
 * and chainable setters over fixed keys. Integer settings are written as decimal text and parsed
 * back on each read, so the base URLs and the delay, interval and event-count values all live in
 * the same map. ApiManager reads the two base URLs from it on every request.
 */
package com.elbelor.sdk;

import java.util.HashMap;

public final class Config extends HashMap<String, String> {
    /**
     * Values seeded into every new Config; the time values are written as products of 1000, e.g.
     * 15 * 1000 gives 15000 for the retry interval.
     */
    static class Default {
        static final String API_EVENT_URL = "https://analytics.adsdk.example";

        static final String API_IMP_URL = "https://imp.adsdk.example";

        static final int INTERVAL_RETRY_SENDING_EVENTS = 15 * 1000;
        static final int MAX_NUM_TO_RETRY_SENDING_EVENTS = 3;
        static final int MAX_NUM_TO_SEND_EVENTS_AT_ONCE = 10;

        static final int ON_STOP_DELAY = 3 * 1000;
        static final int TRACK_INSTALL_DELAY = 3 * 1000;
        static final int PING_INTERVAL = 110 * 1000;
    }

    private static final long serialVersionUID = 1300422831736137798L;

    private static final String ON_STOP_DELAY = "OnStopDelay";

    private static final String TRACK_INSTALL_DELAY = "TrackInstallDelay";

    private static final String PING_INTERVAL = "PingInterval";

    private static final String EVENT_FETCH_MAX = "EventFetchMax";

    private static final String EVENT_RETRY_MAX = "EventRetryMax";

    private static final String EVENT_RETRY_INTERVAL = "EventRetryInterval";

    private static final String API_EVENT_URL = "ApiEventUrl";

    private static final String API_IMP_URL = "ApiImpUrl";

    /**
     * Seeds all eight keys, so every getter has a value until a caller removes or overwrites an
     * entry through the inherited HashMap methods.
     */
    protected Config() {
        super();

        this.putEventFetchMax(Default.MAX_NUM_TO_SEND_EVENTS_AT_ONCE)
            .putEventRetryInterval(Default.INTERVAL_RETRY_SENDING_EVENTS)
            .putEventRetryMax(Default.MAX_NUM_TO_RETRY_SENDING_EVENTS)
            .putTrackInstallDelay(Default.TRACK_INSTALL_DELAY)
            .putOnStopDelay(Default.ON_STOP_DELAY)
            .putPingInterval(Default.PING_INTERVAL)
            .putApiEventUrl(Default.API_EVENT_URL)
            .putApiImpUrl(Default.API_IMP_URL);
    }

    /**
     * Parses the stored text on each call; a missing key or a non-numeric value, both possible
     * through the inherited put or remove, makes Integer.parseInt throw NumberFormatException.
     */
    private int getInt(String key) {
        return Integer.parseInt(this.get(key));
    }

    /**
     * Stores the decimal form, e.g. 3000 becomes "3000", and returns this so that setters can be
     * chained as in the constructor.
     */
    private Config putInt(String key, int value) {
        this.put(key, String.valueOf(value));

        return this;
    }

    public String getApiEventUrl() {
        return this.get(API_EVENT_URL);
    }

    public String getApiImpUrl() {
        return this.get(API_IMP_URL);
    }

    public int getEventFetchMax() {
        return this.getInt(EVENT_FETCH_MAX);
    }

    public int getEventRetryInterval() {
        return this.getInt(EVENT_RETRY_INTERVAL);
    }

    public int getEventRetryMax() {
        return this.getInt(EVENT_RETRY_MAX);
    }

    public int getOnStopDelay() {
        return this.getInt(ON_STOP_DELAY);
    }

    public int getPingInterval() {
        return this.getInt(PING_INTERVAL);
    }

    public int getTrackInstallDelay() {
        return this.getInt(TRACK_INSTALL_DELAY);
    }

    public Config putApiEventUrl(String url) {
        this.put(API_EVENT_URL, url);

        return this;
    }

    public Config putApiImpUrl(String url) {
        this.put(API_IMP_URL, url);

        return this;
    }

    public Config putEventFetchMax(int max) {
        return this.putInt(EVENT_FETCH_MAX, max);
    }

    public Config putEventRetryInterval(int interval) {
        return this.putInt(EVENT_RETRY_INTERVAL, interval);
    }

    public Config putEventRetryMax(int max) {
        return this.putInt(EVENT_RETRY_MAX, max);
    }

    public Config putOnStopDelay(int delay) {
        return this.putInt(ON_STOP_DELAY, delay);
    }

    public Config putPingInterval(int interval) {
        return this.putInt(PING_INTERVAL, interval);
    }

    public Config putTrackInstallDelay(int delay) {
        return this.putInt(TRACK_INSTALL_DELAY, delay);
    }
}
