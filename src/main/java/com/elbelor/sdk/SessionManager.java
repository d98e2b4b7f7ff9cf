/*
 * Tracks the current analytics session: its started flag, key, start time and last ping time.
 * initInstance must run before getInstance returns anything but null. startIfNot and stop
 * synchronise on the instance and test the started flag, so each start or stop transition sends
 * its request once. A new session key is generated only when none exists or the ping interval has
 * elapsed since the later of start and last ping.
 */
package com.elbelor.sdk;

import com.elbelor.sdk.ad.adapter.AdAdapterSelector;
import com.elbelor.sdk.request.SessionStartRequest;
import com.elbelor.sdk.request.SessionStopRequest;
import com.elbelor.sdk.system.AppInfo;
import com.elbelor.sdk.system.Encryptor;
import com.elbelor.sdk.util.DateTimeUtils;
import com.elbelor.sdk.util.StringUtils;

import java.util.Random;

public final class SessionManager {

    public enum AdProvider {
        ELBELOR("ElbeLor"),
        GOOGLE("Google"),
        ADCOLONY("AdColony");

        private String value;
        AdProvider(String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }

    }

    private static final String TAG = "SessionManager";

    private static SessionManager instance;

    private final Config config;

    private AdProvider adProvider = AdProvider.ELBELOR;
    private String sessionKey;
    private long startTimestamp = 0;
    private boolean started = false;

    private long lastPing = 0;

    protected SessionManager(Config config) {
        this.config = config;
    }

    public static SessionManager getInstance() {
        return instance;
    }

    public static void initInstance(Config config) {
        instance = new SessionManager(config);
    }

    public AdProvider getAdProvider() {
        return adProvider;
    }

    /**
     * Whole seconds since the current key was generated, or 0 when none; for example, 90,500 ms
     * gives 90.
     */
    public long getPlayDuration() {
        return getStartTimestamp() > 0 ? (System.currentTimeMillis() - getStartTimestamp()) / 1000 : 0;
    }

    /**
     * Only a null key triggers startIfNot; stop leaves the key set, so reading it after stop does
     * not start a new session.
     */
    public String getSessionKey() {
        if (sessionKey == null) {
            startIfNot();
        }
        return sessionKey;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean pingExpired() {
        // Example: with an interval of 30,000, a start of 1,000 and a last ping of 20,000, the
        // session counts as expired once the clock passes 50,000.
        return config.getPingInterval() + Math.max(startTimestamp, lastPing) < System.currentTimeMillis();
    }

    public void setAdProvider(AdProvider adProvider) {
        this.adProvider = adProvider;
    }

    public void startIfNot() {
        synchronized (this) {
            if (!started) {
                started = true;
                updateSessionKey();
                new SessionStartRequest().send();
            }
        }
    }

    public void stop() {
        synchronized (this) {
            if (started) {
                new SessionStopRequest().send();
                started = false;

                // 모든 타임스탬프 초기화
                this.lastPing = 0;
                // Zeroing both timestamps makes pingExpired true on the next start, so startIfNot
                // always produces a fresh key after a stop.
                this.startTimestamp = 0;
            }
        }
    }

    public void updateLastPingTime() {
        this.lastPing = System.currentTimeMillis();
    }

    public void updateSessionKey() {
        if (StringUtils.isEmpty(sessionKey)
                || pingExpired()) {
            final Random random = new Random();
            // A random value from 0 to 998 is appended so keys built in the same timestamp still
            // differ.
            final int timestampTail = random.nextInt(999);
            final String rawString = IdentifierManager.getInstance().acquireDeviceId() + AppInfo.getApplicationPackageName() + DateTimeUtils.getCurrentTimestamp() + timestampTail;
            sessionKey = Encryptor.Base64StringFromHexData(Encryptor.Sha256DataFromString(rawString));
            startTimestamp = System.currentTimeMillis();
            // Adapter selection is refreshed only when a new key is made, as is the start
            // timestamp.
            AdAdapterSelector.getInstance().refresh();
        }
    }
}
