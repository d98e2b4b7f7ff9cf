/*
 * Coordinates SDK startup and routes tracking, push and interstitial ad work through a single task
 * scheduler. The constructor pauses the scheduler, so everything passed to addTask waits in the
 * queue. Those tasks stay held until init's background thread has stored the credentials, cleared
 * cached assets and queued the ad server health check and the install or update request, and then
 * resumes it. Ad tasks wait on a latch that the health check releases, each wait lasting about one
 * second. Static fields hold the credentials, user info and per-placement interstitial close times
 * across calls, and starting or stopping a session starts or stops a repeating ping timer.
 */
package com.elbelor.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.facebook.applinks.AppLinkData;
import com.elbelor.sdk.ad.AdFlowController;
import com.elbelor.sdk.ad.AdRequestOptions;
import com.elbelor.sdk.ad.AssetHelper;
import com.elbelor.sdk.ad.Impression;
import com.elbelor.sdk.ad.adapter.AdAdapter;
import com.elbelor.sdk.ad.adapter.AdAdapterSelector;
import com.elbelor.sdk.ad.adapter.PassbackController;
import com.elbelor.sdk.ad.adapter.PassbackItem;
import com.elbelor.sdk.event.CustomTrackingModel;
import com.elbelor.sdk.push.PushHelper;
import com.elbelor.sdk.push.PushOpenSender;
import com.elbelor.sdk.request.CampaignRequest;
import com.elbelor.sdk.request.CustomEventRequest;
import com.elbelor.sdk.request.InstallReferrerRequest;
import com.elbelor.sdk.request.InstallRequest;
import com.elbelor.sdk.request.PingRequest;
import com.elbelor.sdk.request.PurchaseEventRequest;
import com.elbelor.sdk.request.UpdateRequest;
import com.elbelor.sdk.system.AppInfo;
import com.elbelor.sdk.system.NetworkInfo;
import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.sdk.system.SystemInfo;
import com.elbelor.sdk.util.DipUtils;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;
import com.elbelor.sdk.util.vphttpclient.IResponseListener;
import com.elbelor.sdk.util.vphttpclient.IVPHttpClient;
import com.elbelor.sdk.util.vphttpclient.Response;
import com.elbelor.sdk.util.vphttpclient.VPHttpClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Warning! Internal class, Use {@link ElbeLor} instead. There is little reason to use this.
 */
public final class ElbeLorCore {
    private static final String TAG = "ElbeLorCore";

    private static boolean isTest;
    /**
     * Set on the init thread from the value PreferenceHelper returns; every ad and push-token task
     * checks that this and secretKey are both non-empty before doing any work.
     */
    private static String clientId;
    private static String secretKey;
    /**
     * openInterstitial reads this to reject a reopen that comes too soon after a close; init
     * replaces it with an empty map on every call, even after the first.
     */
    private static HashMap<String, Long> interstitialCloseTimestamp = new HashMap<String, Long>();      // placementId - timestamp
    /**
     * For example, a placement closed at 10000 ms and reopened at 10500 is rejected because 10000
     * + 1000 > 10500, while a reopen at 11000 passes because 11000 > 11000 is false.
     */
    static long interstitialMinimumInterval = 1000L; // ms.
    /**
     * openInterstitial sets this back to false when a "vp_ending_interstitial" open is rejected
     * for coming too soon.
     */
    static boolean blockAnotherRequestForEndingInterstitial;

    /**
     * The application context when one is available, otherwise the context passed to init; the
     * singletons and the referrer receiver registration use it.
     */
    private Context applicationContext;

    private PushOpenSender pushOpenSender;
    private Config config;
    /**
     * Makes the member setup and the init thread run only once per instance; later init calls only
     * reset the close timestamps.
     */
    private boolean initialized = false;
    /**
     * One-shot latch that drops to zero when the health check completes, fails or throws, which
     * releases ad tasks waiting in awaitAdServerPingFinished.
     */
    private CountDownLatch pingAdServerFinishedLatch = new CountDownLatch(1);
    private TaskScheduler taskScheduler = new TaskScheduler();

    /**
     * Replaced as a whole by setUserInfo and never null, because a null argument is swapped for an
     * empty map.
     */
    private static HashMap<String, String> userInfo = new HashMap<String, String>();

    /**
     * Non-null only between startPingTimer and stopPingTimer, so there is at most one live timer.
     */
    private Timer pingTimer;
    /**
     * Decided on the init thread by whether an install was already saved; it fills the {type}
     * placeholder of the Facebook tracking URL.
     */
    private boolean isFirstSessionEver;

    protected ElbeLorCore() {
        // Tasks added before init's thread reaches resume stay queued instead of running without
        // credentials or singletons.
        taskScheduler.pause();
    }

    // Waits once for the ad server ping; retries only when interrupted, up to 3 times.
    private void awaitAdServerPingFinished() {
        for (int i = 0; i < 3; i++) {
            try {
                // The boolean result is ignored, so a one-second timeout lets the caller continue
                // just as a finished ping does; only an interrupt, which throws at once, leads to
                // another try.
                pingAdServerFinishedLatch.await(1, TimeUnit.SECONDS);
                break;
            } catch (InterruptedException e) {
            }
        }
    }

    static String getClientId() {
        return clientId;
    }

    static String getSecretKey() {
        return secretKey;
    }

    protected static HashMap<String, String> getUserInfo() {
        return userInfo;
    }

    /**
     * Returns true when the current app version differs from the saved one, including when nothing
     * was saved yet; any exception is reported and counts as unchanged, so no update request is
     * sent.
     */
    private boolean hasVersionChanged() {
        boolean result = false;

        try {
            String version = AppInfo.getApplicationVersion();
            String savedVersion = PreferenceHelper.getSavedVersion();

            if (!version.equals(savedVersion)) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            VPExceptionHandler.report(e);
            result = false;
        }

        return result;
    }

    /**
     * The order matters: Config is created first because VPExceptionHandler, ApiManager and
     * SessionManager are given it or its URL. If any step throws, the exception is reported and
     * the remaining steps are skipped.
     */
    private void initializeMembersAndSingletons(final Context context) {
        try {
            // Prefer the application context so the long-lived singletons do not hold on to an
            // Activity.
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                this.applicationContext = applicationContext;
            } else {
                this.applicationContext = context;
            }

            config = new Config();
            EventQueue.getInstance().init(this.applicationContext, this);
            VPExceptionHandler.setApiHost(config.getApiEventUrl());
            PreferenceHelper.setApplicationContext(this.applicationContext);
            NetworkInfo.initUserAgentString(this.applicationContext);
            NetworkInfo.setApplicationContext(this.applicationContext);
            AppInfo.setApplicationContext(this.applicationContext);
            SystemInfo.initInstance(this.applicationContext);
            AdAdapterSelector.initInstance();
            DipUtils.init(this.applicationContext);
            ApiManager.initInstance(config);
            AdManager.initInstance();
            SessionManager.initInstance(config);
        } catch (Exception e) {
            VPExceptionHandler.report(e);
        }
    }

    static boolean isPushEnabled(final Context context) {
        return PreferenceHelper.isPushEnabled(context);
    }

    public static boolean isTest() {
        return isTest;
    }

    /**
     * Queues a single GET to the impression host's "/hcheck" path. The response body is ignored;
     * completing or not completing the request only releases the latch.
     */
    private void sendPingToAdServer() {
        addTask(new SafeRunnable() {
            @Override
            protected void runInternal() {
                // A latch already at zero means the check has finished, so a repeated call sends
                // nothing.
                if (pingAdServerFinishedLatch.getCount() == 0L) {
                    return;
                }

                String adEndpoint = config.getApiImpUrl() + "/hcheck";
                try {
                    VPHttpClient.Get(adEndpoint, null, null, new IResponseListener() {
                        @Override
                        public void onComplete(IVPHttpClient client, Response response) {
                            pingAdServerFinishedLatch.countDown();
                        }

                        @Override
                        public void onIncomplete(IVPHttpClient client) {
                            pingAdServerFinishedLatch.countDown();
                        }
                    }, false, 0);
                } catch (Exception e) {
                    // A synchronous failure releases the latch too, so ad tasks do not each wait
                    // out their timeout.
                    pingAdServerFinishedLatch.countDown();
                }
            }
        });
    }

    static void setClientId(final String clientId) {
        VPLog.cp(TAG, "setClientId(" + clientId + ")");
        // The field takes whatever PreferenceHelper returns, not the argument directly.
        ElbeLorCore.clientId = PreferenceHelper.getAndUpdateClientId(clientId);
    }

    static void setInterstitialClosed(String placement){
        // Overwrites any earlier close time for the placement, so the interval is always measured
        // from the most recent close.
        interstitialCloseTimestamp.put(placement, System.currentTimeMillis());
    }

    static void setPushEnable(final Context context, final boolean enable) {
        VPLog.cp(TAG, "setPushEnable(" + enable + ")");
        PreferenceHelper.setPushEnable(context, enable);
    }

    static void setSecretKey(final String secretKey) {
        VPLog.cp(TAG, "setSecretKey");
        ElbeLorCore.secretKey = PreferenceHelper.getAndUpdateSecretKey(secretKey);
    }

    public static void setTest(boolean isTest) {
        ElbeLorCore.isTest = isTest;
    }

    protected static void setUserInfo(HashMap<String, String> userInfo) {
        // A null map becomes an empty one; a non-null map is stored by reference.
        if (userInfo == null) {
            userInfo = new HashMap<String, String>();
        }
        ElbeLorCore.userInfo = userInfo;
    }

    private void startPingTimer() {
        // Cancelling any running timer first leaves only one timer sending pings.
        stopPingTimer();
        pingTimer = new Timer();
        // Delay 0 sends a ping right away and then one every config interval; each tick only
        // queues trackPing, so pings also go through the scheduler.
        pingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                trackPing("by scheduler");
            }
        }, 0, config.getPingInterval());
    }

    private void stopPingTimer() {
        if (pingTimer != null) {
            pingTimer.cancel();
            // purge drops cancelled tasks, and the field is set to null so a later start creates a
            // new Timer.
            pingTimer.purge();
            pingTimer = null;
        }
    }

    private void trackInstall() {
        VPLog.d(TAG, "before addTask : trackInstall");

        addTask(new SafeRunnable() {
            public void runInternal() {
                VPLog.d(TAG, "inside addTask : trackInstall");
                new InstallRequest().send();
            }
        });
    }

    private void trackInstallReferrer() {
        VPLog.d(TAG, "before addTask : trackInstallReferrer");

        addTask(new SafeRunnable() {
            public void runInternal() {
                VPLog.d(TAG, "inside addTask : trackInstallReferrer");
                // The referrer is read when the task runs, not when it is queued, so a value
                // stored in between is still sent.
                String referrer = PreferenceHelper.getReferrer();
                new InstallReferrerRequest(referrer).send();
            }
        });
    }

    private void trackUpdate() {
        VPLog.d(TAG, "before addTask : trackUpdate");

        addTask(new SafeRunnable() {
            public void runInternal() {
                VPLog.d(TAG, "inside addTask : trackUpdate");
                // The version check runs inside the task, after init has set the application
                // context that AppInfo and PreferenceHelper need.
                if (hasVersionChanged()) {
                    VPLog.d(TAG, "inside addTask(2) : trackUpdate");
                    String version = AppInfo.getApplicationVersion();
                    new UpdateRequest(version).send();
                }
            }
        });
    }

    /**
     * Every queued action goes through here and runs only once init has resumed the scheduler.
     */
    public void addTask(SafeRunnable runnable) {
        taskScheduler.schedule(runnable);
    }

    void cacheInterstitial(final Context context, final String placement, final String contentSeq) {
        AdManager.initInstance();
        // Marks the placement as caching on the calling thread before the task is queued, so the
        // mark already exists when later-queued tasks run.
        AdManager.getInstance().enterCachingProcess(placement);

        addTask(new SafeRunnable() {
            @Override
            public void runInternal() {
                awaitAdServerPingFinished();
                // Clears any cancel mark that cancelToOpenInterstitial queued earlier for this
                // placement, so this request goes ahead.
                AdAdapterSelector.getInstance().removePlacementToCancel(placement);

                VPLog.cp(TAG, "cacheInterstitial(" + placement + ")");
                if (!TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(secretKey)) {
                    AdAdapter adapter = AdAdapterSelector.getInstance().getDefaultAdAdapter();
                    // Caching always starts from the default adapter with the interstitial
                    // dimension; contentSeq is attached only when it is non-empty.
                    PassbackItem passbackItem = new PassbackItem(adapter, placement, AdManager.INTERSTITIAL_DIMENSION);
                    if (StringUtils.isNotEmpty(contentSeq)) {
                        passbackItem.putExtra("contentSeq", contentSeq);
                    }
                    PassbackController passbackController = new PassbackController();
                    adapter.cacheInterstitial(context, passbackItem, passbackController);
                } else {
                    VPLog.w(TAG, "Please set up your ClientID");
                }
            }
        });
    }

    void cancelToOpenInterstitial(final Activity activity, final String placement) {
        // An empty placement is ignored. Otherwise the cancel mark is added in a queued task, so
        // it is ordered with the cache and open tasks for the same placement.
        if (StringUtils.isEmpty(placement)) {
            return;
        }

        addTask(new SafeRunnable() {
            @Override
            public void runInternal() {
                AdAdapterSelector.getInstance().putPlacementToCancel(placement);
            }
        });
    }

    void checkFacebookDeepLink(final Context context) {
        try {
            // Checking the class by reflection lets this method simply return when the Facebook
            // SDK is not on the classpath.
            Class.forName("com.facebook.applinks.AppLinkData");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }

        addTask(new SafeRunnable() {
            @Override
            protected void runInternal() {
                AppLinkData.fetchDeferredAppLinkData(context,
                        new AppLinkData.CompletionHandler() {
                            @Override
                            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                                VPLog.d(TAG, "onDeferredAppLinkDataFetched");
                                // No data or no target URI means there was no deferred link, so
                                // nothing is tracked.
                                if (appLinkData == null || appLinkData.getTargetUri() == null) {
                                    return;
                                }

                                trackAttributedFacebookDeepLink(appLinkData.getTargetUri());
                            }
                        });
            }
        });
    }

    @Override
    protected void finalize() throws Throwable {
        VPLog.cp(TAG, "ElbeLorCore Destroyed");

        super.finalize();
    }

    Context getApplicationContext() {
        return applicationContext;
    }

    Config getConfig() {
        return config;
    }

    public String getInstallReferrer() {
        return PreferenceHelper.getReferrer();
    }

    void handlePushOpenIfExists(final Context context) {
        addTask(new SafeRunnable() {
            @Override
            public void runInternal() {
                // Queued so that push-open handling runs only after init has set up the singletons
                // PushHelper may use.
                PushHelper.handlePushOpenIfExists(context, ElbeLorCore.this);
            }
        });
    }

    boolean hasCachedInterstitial(String placement, String contentSeq) {
        // The lookup key combines placement and contentSeq. The result is true only if an adapter
        // cached under that key exists and it also confirms the interstitial.
        String cacheKey = AdManager.getCacheKeyWithContentSeq(placement, contentSeq);
        AdAdapter cachedAdapter = AdAdapterSelector.getInstance().getCachedInterstitialAdapter(cacheKey);
        return cachedAdapter != null &&
                cachedAdapter.hasCachedInterstitial(placement, contentSeq);
    }

    public void init(final Context context, final String clientId, final String secretKey) {
        // Runs on every call, so calling init again clears the too-soon history even though setup
        // is skipped.
        interstitialCloseTimestamp = new HashMap<String, Long>(); // reset on every init call

        if (!initialized) {
            initialized = true;
            initializeMembersAndSingletons(context);

            // The credential and preference work runs off the caller's thread; the scheduler stays
            // paused until this thread reaches resume.
            Thread thread = new Thread(new SafeRunnable() {
                public void runInternal() {
                    VPLog.cp(TAG, "init");

                    setClientId(clientId);
                    setSecretKey(secretKey);

                    // Missing credentials are only logged. Initialization still continues, and the
                    // later credential checks make ad and push tasks log a warning instead.
                    if (ElbeLorCore.clientId == null || ElbeLorCore.secretKey == null) {
                        VPLog.cp(TAG, "INVALID CLIENT_ID(" + ElbeLorCore.clientId + "), SECRETKEY(" + (ElbeLorCore.secretKey == null ? "null" : "set") + ")");
                    }

                    IdentifierManager.getInstance().init(applicationContext);
                    PreferenceHelper.clearExpiredBlock(context);
                    try {
                        AssetHelper assetHelper = new AssetHelper(context);
                        assetHelper.clearAssets();
                    } catch (Impression.ImpressionCacheException e) {
                        VPLog.v(TAG, "Cache is not supported");
                    }
                    // Queued like the other tasks, so the health check itself runs only after
                    // resume below.
                    sendPingToAdServer();
                    VPLog.v(TAG, "try to treat installed");

                    // With no saved install, this is the first session and an install is tracked;
                    // otherwise a queued update check sends an UpdateRequest only if the version
                    // changed.
                    boolean hasSavedInstalled = PreferenceHelper.hasSavedInstalled();
                    if (!hasSavedInstalled) {
                        isFirstSessionEver = true;
                        trackInstall();
                    } else {
                        isFirstSessionEver = false;
                        VPLog.v(TAG, "already install saved");
                        VPLog.v(TAG, "try to update check");
                        trackUpdate();
                    }

                    // The referrer may arrive before or after init. The receiver covers a later
                    // broadcast, and the stored-referrer check below covers one that was already
                    // saved.
                    if (!PreferenceHelper.hasSentReferrer()) {
                        VPLog.cp(TAG, "LISTENING ACTION_RECEIVED_INSTALL_REFERRER");

                        BroadcastReceiver referrerInfoReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                // Checked again when the broadcast arrives, because the referrer
                                // may have been sent in the meantime.
                                if (!PreferenceHelper.hasSentReferrer()) {
                                    VPLog.cp(TAG, "RECV ACTION_RECEIVED_INSTALL_REFERRER : " + PreferenceHelper.getReferrer());
                                    trackInstallReferrer();
                                } else {
                                    VPLog.cp(TAG, "ALREADY SENT ACTION_RECEIVED_INSTALL_REFERRER : " + PreferenceHelper.getReferrer());
                                }
                            }
                        };
                        IntentFilter intentFilter = new IntentFilter("com.elbelor.sdk.VPInstallReceiver.ACTION_RECEIVED_INSTALL_REFERRER");
                        getApplicationContext().registerReceiver(referrerInfoReceiver, intentFilter);

                        if (PreferenceHelper.getReferrer() != null) {
                            VPLog.cp(TAG, "RECV ACTION_RECEIVED_INSTALL_REFERRER BEFORE : " + PreferenceHelper.getReferrer());
                            trackInstallReferrer();
                        }
                    }

                    VPLog.v(TAG, "core is initialized from init()");
                    // Releases every task queued so far, including those added before init, in
                    // scheduler order.
                    taskScheduler.resume();
                }
            });

            thread.start();
        }
    }

    void openInterstitial(final Activity activity, final String placement, final String contentSeq) {
        addTask(new SafeRunnable() {
            @Override
            public void runInternal() {
                // The steps run in order: wait for the health check, wait for any caching of this
                // placement, clear a queued cancel mark, and only then apply the interval check
                // and choose an adapter.
                awaitAdServerPingFinished();
                AdManager.getInstance().waitForCachingFinished(placement);
                AdAdapterSelector.getInstance().removePlacementToCancel(placement);

                long currentTimestamp = System.currentTimeMillis();
                Long interstitialPreviousTimestamp = interstitialCloseTimestamp.get(placement);
                // containsKey is tested first so that a placement with no recorded close never
                // unboxes a null Long.
                if (interstitialCloseTimestamp.containsKey(placement) && (interstitialPreviousTimestamp + interstitialMinimumInterval) > currentTimestamp) {
                    VPLog.cp(TAG, "openInterstitial(" + placement + ") is canceled because it's requested again in " + interstitialMinimumInterval + " millis.");

                    ElbeLor.ElbeLorListener listener = ElbeLor.getInstance().getListener();
                    if (listener != null) {
                        listener.onFailedToOpenInterstitial(ElbeLor.getInstance(), placement, Error.ErrorCode.VPErrorTypeRequestedTooSoon.getErrorMessage());
                    }
                    // For the ending interstitial, a too-soon rejection also clears the flag, so
                    // another ending request can be made.
                    if ("vp_ending_interstitial".equals(placement)) {
                        blockAnotherRequestForEndingInterstitial = false;
                    }
                    return;
                }

                VPLog.cp(TAG, "openInterstitial(" + placement + ")");
                if (!TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(secretKey)) {
                    // Prefer the adapter that cached this placement. It is popped, so it serves
                    // only one open, and the default adapter is used when none is cached.
                    AdAdapter adapter = AdAdapterSelector.getInstance().popCachedInterstitialAdapter(placement);
                    if (adapter == null) {
                        adapter = AdAdapterSelector.getInstance().getDefaultAdAdapter();
                    }

                    PassbackItem passbackItem = new PassbackItem(adapter, placement, AdManager.INTERSTITIAL_DIMENSION);
                    if (StringUtils.isNotEmpty(contentSeq)) {
                        passbackItem.putExtra("contentSeq", contentSeq);
                    }
                    PassbackController passbackController = new PassbackController();
                    adapter.openInterstitial(activity, passbackItem, passbackController);
                } else {
                    VPLog.w(TAG, "Please set up your ClientID");
                }
            }
        });
    }

    /**
     * Each call creates a new receiver and replaces the field, and unregisterPushOpenSender
     * removes only the latest one. Registration failures are reported, not thrown.
     */
    void registerPushOpenSender(Activity activity) {
        try {
            IntentFilter pushOpenIntentFilter = new IntentFilter();
            pushOpenIntentFilter.addAction("com.elbelor.sdk.push.PushOpenSender");

            pushOpenSender = new PushOpenSender();
            activity.getApplicationContext().registerReceiver(pushOpenSender, pushOpenIntentFilter);
        } catch (Exception e) {
            VPExceptionHandler.report(e);
        }
    }

    void registerPushToken(final String pushToken) {
        addTask(new SafeRunnable() {
            @Override
            public void runInternal() {
                if (!TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(secretKey)) {
                    VPLog.cp(TAG, "registerPushToken(" + pushToken + ")");
                    ApiManager.getInstance().registerPushToken(clientId, pushToken);
                } else {
                    VPLog.w(TAG, "Please set up your ClientID");
                }
            }
        });
    }

    void requestAd(@NonNull final AdRequestOptions options) {
        addTask(new SafeRunnable() {
            @Override
            protected void runInternal() {
                VPLog.cp(TAG, "requestAd(" + options.getPlacement() + ")");

                // Credentials are checked before the health-check wait, so a missing client ID
                // returns without waiting.
                if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(secretKey)) {
                    VPLog.w(TAG, "Please set up your ClientID");
                    return;
                }

                awaitAdServerPingFinished();

                AdAdapterSelector adapterSelector = AdAdapterSelector.getInstance();
                AdAdapter defaultAdapter = adapterSelector.getDefaultAdAdapter();

                PassbackItem passbackItem = new PassbackItem(defaultAdapter, options.getPlacement(), options.getDimension());
                // AdFlowController, built from the options, drives the request starting from the
                // default adapter and a PassbackItem that carries the requested dimension.
                AdFlowController adFlowController = new AdFlowController(options);

                adFlowController.requestAd(defaultAdapter, passbackItem);
            }
        });
    }

    /**
     * synchronized only covers queuing; starting the session, logging and the ping timer happen
     * inside the task.
     */
    synchronized void startSession() {
        addTask(new SafeRunnable() {
            @Override
            public void runInternal() {
                SessionManager.getInstance().startIfNot();

                VPLog.cp(TAG, "clientId : " + ElbeLor.getClientId());
                VPLog.cp(TAG, "deviceId : " + IdentifierManager.getInstance().acquireDeviceId());
                VPLog.cp(TAG, "sessionKey : " + SessionManager.getInstance().getSessionKey());

                startPingTimer();
            }
        });
    }

    synchronized void stopSession() {
        addTask(new SafeRunnable() {
            @Override
            public void runInternal() {
                // Stops the timer and the session only if a session is running, so calling stop
                // twice is harmless.
                if (SessionManager.getInstance().isStarted()) {
                    stopPingTimer();
                    SessionManager.getInstance().stop();
                }
            }
        });
    }

    /**
     * Called from the Facebook callback; the resulting event goes onto EventQueue, not the task
     * scheduler.
     */
    void trackAttributedFacebookDeepLink(Uri uri) {
        String trackingUrl = uri.getQueryParameter("vp_tracking_url");
        VPLog.d(TAG, "onDeferredAppLinkDataFetched - TrackingUrl : " + trackingUrl);

        if (StringUtils.isEmpty(trackingUrl)) {
            VPLog.cp(TAG, "onDeferredAppLinkDataFetched - Invalid TrackingUrl : " + uri.toString());
            return;
        }

        IdentifierManager identifierManager = IdentifierManager.getInstance();
        String ifa = identifierManager.getIfa();
        // For example, a template "id={ifa}&k={type}" on a first session with no advertising id
        // becomes "id=&k=install"; after that first session {type} becomes "launch".
        trackingUrl = trackingUrl.replace("{ifa}", ifa == null ? "" : ifa); // no advertising id: empty
        trackingUrl = trackingUrl.replace("{type}", (isFirstSessionEver) ? "install" : "launch");
        VPLog.cp(TAG, "onDeferredAppLinkDataFetched - TrackingUrl evaluated : " + trackingUrl);

        CustomTrackingModel trackingModel = new CustomTrackingModel(trackingUrl);
        EventQueue.getInstance().addEvent(trackingModel, "Facebook Attribution Tracking(" + trackingUrl + ")");
    }

    public void trackCampaign(final String ask) {
        // An empty or null campaign key is dropped before anything is queued.
        if (StringUtils.isEmpty(ask)) {
            return;
        }

        addTask(new SafeRunnable() {
            @Override
            public void runInternal() {
                new CampaignRequest(ask).send();
            }
        });
    }

    void trackEvent(final String category, final String eventName, final String label, final String value) {
        addTask(new SafeRunnable() {
            @Override
            public void runInternal() {
                // The request is built fluently; each argument is passed through as given, null
                // included.
                new CustomEventRequest(eventName).category(category).label(label).value(value).send();
            }
        });
    }

    @Deprecated
    void trackEvent(final String eventName, final Map<String, String> values) {
        addTask(new SafeRunnable() {
            @Override
            public void runInternal() {
                // An older form that sends the event name with a free-form map instead of
                // category, label and value.
                new CustomEventRequest(eventName).values(values).send();
            }
        });
    }

    void trackPing(final String message) {
        addTask(new SafeRunnable() {
            @Override
            public void runInternal() {
                // Called by the ping timer every interval, and callable directly with a custom
                // message.
                new PingRequest(message).send();
            }
        });
    }

    void trackPurchaseEvent(
            final String category, final String action, final String label, final double revenueAmount, final String currency,
            final String orderId, final String productId, final String campaignId, final String contentId) {
        addTask(new SafeRunnable() {
            @Override
            public void runInternal() {
                // The constructor takes productId before orderId, the reverse of this method's
                // parameter order.
                new PurchaseEventRequest(action, revenueAmount, currency, productId, orderId)
                        .campaignId(campaignId)
                        .contentId(contentId)
                        .category(category)
                        .label(label)
                        .send();
            }
        });
    }

    void unregisterPushOpenSender(Activity activity) {
        try {
            // Failures, such as never having registered a receiver, are reported instead of
            // thrown.
            activity.getApplicationContext().unregisterReceiver(pushOpenSender);
        } catch (Exception e) {
            VPExceptionHandler.report(e);
        }
    }

    void unregisterPushToken() {
        addTask(new SafeRunnable() {
            @Override
            public void runInternal() {
                if (!TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(secretKey)) {
                    VPLog.cp(TAG, "unregisterPushToken");
                    // Only the client ID is sent; the server side drops whatever token it has for
                    // it.
                    ApiManager.getInstance().unregisterPushToken(clientId);
                } else {
                    VPLog.w(TAG, "Please set up your ClientID");
                }
            }
        });
    }
}
