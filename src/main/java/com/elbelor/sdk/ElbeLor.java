package com.elbelor.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.util.Log;

import com.elbelor.sdk.ad.AdRequestOptions;
import com.elbelor.sdk.offerwall.GetPointListener;
import com.elbelor.sdk.offerwall.OnOfferwallClosedListener;
import com.elbelor.sdk.offerwall.UsePointListener;
import com.elbelor.sdk.offerwall.VPOfferwallWrapper;
import com.elbelor.sdk.push.PushHelper;
import com.elbelor.sdk.push.PushManager;
import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.sdk.ui.view.PlayerView;
import com.elbelor.sdk.util.VPLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Entry point of the ElbeLor SDK.
 * </p>
 * Optionally you can set <code>user_id</code>, <code>gender</code>, <code>accountType</code>,
 * <code>birth</code>, <code>level</code>, <code>server</code>, <code>friends_count</code>
 * to give more information to elbelor server. They are key-value pairs, so your HashMap object
 * must look like:
 * <pre>
 * {@code
 *
 * HashMap userInfo = new HashMap();
 * userInfo.put(ElbeLor.KEY_USER_INFO_USER_ID, "user_1234");
 * userInfo.put(ElbeLor.KEY_USER_INFO_SERVER_ID, "server_1");
 * userInfo.put(ElbeLor.KEY_USER_INFO_FRIENDS, "789");
 * userInfo.put(ElbeLor.KEY_USER_INFO_LEVEL, "456");
 * userInfo.put(ElbeLor.KEY_USER_INFO_GENDER, "M");
 * userInfo.put(ElbeLor.KEY_USER_INFO_BIRTHDAY, "20500103");
 * userInfo.put(ElbeLor.KEY_USER_INFO_ACCOUNT_TYPE, "facebook");
 * }
 * </pre>
 * </p>
 * As you can see, now there have been 7 species of information can be passed in key-value format.
 *
 * Also you can set custom info about a user with your own key-value pairs.
 * </p>
 * For example,
 * <pre>
 * {@code
 *
 * userInfo.put("custom_key", "custom_value");
 * }
 * </pre>
 * </p>
 *
 * If you want to reset user info again, call `ElbeLor.setUserInfo(HashMap)` directly.
 * This method will overwrite former info as your new info.
 */
public final class ElbeLor {

    /**
     * Placement name reserved for the ending interstitial. cacheEndingInterstitial caches it and
     * onBackPressed opens it.
     */
    public static final String VP_ENDING_INTERSTITIAL = "vp_ending_interstitial";

    private static final String TAG = "ElbeLor";

    // SDK Info
    public static final String SDK_CORE_TYPE = "Android";
    /**
     * SDK_TYPE and SDK_VERSION below are not final, so they can be reassigned at run time. They
     * start out equal to these core values.
     */
    public static final String SDK_CORE_VERSION = "1.3.11";
    public static String SDK_TYPE = SDK_CORE_TYPE;
    public static String SDK_VERSION = SDK_CORE_VERSION;

    // 유저 정보 셋업을 위한 키값들
    public static String KEY_USER_INFO_USER_ID = "userId";
    /**
     * These keys are not final. The typed setters below always read the current value, so
     * reassigning one changes the key every later call writes under.
     */
    public static String KEY_USER_INFO_SERVER_ID = "serverId";
    public static String KEY_USER_INFO_FRIENDS = "friends";
    public static String KEY_USER_INFO_LEVEL = "level";
    public static String KEY_USER_INFO_GENDER = "gender";
    public static String KEY_USER_INFO_BIRTHDAY = "birth";
    public static String KEY_USER_INFO_ACCOUNT_TYPE = "accountType";

    /**
     * Created eagerly when the class loads. The null branch in getInstance only runs if this field
     * has been cleared.
     */
    private static ElbeLor gInstance = new ElbeLor();

    /**
     * Each callback is held either strongly or through a WeakReference, never both. The setters
     * clear both fields first, and the getters try the strong field before the weak one.
     */
    private ElbeLorListener listener;
    private WeakReference<ElbeLorListener> listenerRef;
    private VideoActivityOpeningHandler videoOpeningHandler;
    private WeakReference<VideoActivityOpeningHandler> videoOpeningHandlerRef;
    private VideoActivityClosingHandler videoClosingHandler;
    private WeakReference<VideoActivityClosingHandler> videoClosingHandlerRef;
    private VideoAdListener videoAdListener;
    private WeakReference<VideoAdListener> videoAdListenerRef;
    private BeforeOnReadyHandler beforeOnReadyHandler;
    private EndingInterstitialHandler endingInterstitialHandler;
    private CustomActionHandler customActionHandler;
    /**
     * Number of started Activities whose delayed stop has not run yet. A session starts when this
     * goes from 0 to 1 and stops when it comes back to 0.
     */
    private int sessionCount = 0;
    /**
     * Per-instance overrides for the video player. A key that is absent means PlayerView's default
     * is used.
     */
    private Map<VideoPlayerDrawable, Drawable> videoDrawableMap = new HashMap<>();
    private Map<VideoPlayerColor, Integer> videoColorMap = new HashMap<>();
    private Map<VideoPlayerDimension, Number> videoDimensionMap = new HashMap<>();
    private int videoLayout = 4369;
    private VPOfferwallWrapper offerwallWrapper;
    private ElbeLorCore core = new ElbeLorCore();

    private ElbeLor() {}

    /**
     * This method returns client id.
     *
     * @return the currently set client id.
     */
    public static String getClientId() {
        return ElbeLorCore.getClientId();
    }

    /**
     * This method returns the singleton instance of ElbeLor.
     *
     * @return the singleton instance of ElbeLor.
     */
    public static @NonNull ElbeLor getInstance() {
        // gInstance is set at class load, so this branch only runs if it was cleared. The instance
        // is always returned non-null.
        if (null == gInstance) {
            synchronized (ElbeLor.class) {
                gInstance = new ElbeLor();
            }
        }
        return gInstance;
    }

    // Falls back to 3000 ms when the configured delay can't be read.
    private int getOnStopDelay() {
        int delay = 3000;
        try {
            delay = getCore().getConfig().getOnStopDelay();
        } catch (Exception ignored) { }
        return delay;
    }

    /**
     * This method returns secret key.
     *
     * @return the currently set secret key.
     */
    public static String getSecretKey() {
        return ElbeLorCore.getSecretKey();
    }

    /**
     * This method returns a map which contains user information.
     */
    public static HashMap<String, String> getUserInfo() {
        // Returns null instead of throwing if the core cannot supply the map. Callers must handle
        // null.
        HashMap<String, String> result = null;
        try {
            result = ElbeLorCore.getUserInfo();
        } catch (Exception e) { VPExceptionHandler.report(e); }
        return result;
    }

    /**
     * This method trys to initialize ElbeLor SDK and PUSH feature.<br >
     * You must call this method in Application.onCreate for initializing ElbeLor SDK smoothly and collecting analytics data.
     *
     * @param context      a context.
     * @param clientId     client id.
     * @param registrarKey registrar key.
     */
    public static ElbeLor init(Context context, String clientId, String registrarKey) {
        // The singleton is returned even when core init throws. The exception is reported, not
        // rethrown, so a non-null result does not mean init succeeded.
        ElbeLor o = null;
        try {
            o = getInstance();
            o.getCore().init(context, clientId, registrarKey);
        } catch (Exception e) { VPExceptionHandler.report(e); }
        return o;
    }

    /**
     * 발신자 ID를 설정합니다.
     *
     * @param senderId 발신자 ID
     */
    public static void initGCM(final Context context, final String senderId) {
        // Queued on the core task queue rather than run inline, so GCM setup happens in queue
        // order after work queued earlier, such as init.
        getInstance().getCore().addTask(new SafeRunnable() {
            @Override
            public void runInternal() {
                PushManager.initGCM(context, senderId);
            }
        });
    }

    /**
     * This method returns the PUSH receiving is <code>enabled</code> or not.
     *
     * @return If PUSH is enabled, returns true.
     */
    public static boolean isPushEnabled(Context context) {
        // Defaults to true if the core lookup throws, so a failure reads as push enabled.
        boolean result = true;
        try {
            result = ElbeLorCore.isPushEnabled(context);
        } catch (Exception e) { VPExceptionHandler.report(e); }
        return result;
    }

    /**
     * This method returns the test status.<p />
     *
     * 현재 밸류포션의 테스트 모드 상태를 반환합니다.<br />
     * 테스트 모드인 경우 데이터가 수집되지 않습니다.
     *
     * @return 테스트 모드인 경우 <code>true</code>, 아닌 경우 <code>false</code>.<p />
     */
    public static boolean isTest() {
        return ElbeLorCore.isTest();
    }

    /**
     * Creates the wrapper once and keeps it. If construction throws, for example because the
     * offerwall library is not on the classpath, the field stays null. Later offerwall calls treat
     * null as "not available".
     */
    private void prepareOfferwallWrapper(Context context) {
        if (null == offerwallWrapper)
            try {
                offerwallWrapper = new VPOfferwallWrapper(context);
            } catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * 클라이언트 아이디를 설정합니다.
     *
     * @param clientId 클라이언트 아이디
     */
    public static void setClientId(Context context, String clientId) {
        try {
            ElbeLorCore.setClientId(clientId);
        } catch (Exception e) { VPExceptionHandler.report(e); }
    }

    /**
     * Private on purpose: only onBackPressed installs a handler. Each call replaces the previous
     * one.
     */
    private void setCustomActionHandler(CustomActionHandler customActionHandler) {
        this.customActionHandler = customActionHandler;
    }

    public static void setInterstitialMinimumInterval(long interstitialMinimumInterval) {
        // Stored in a static field on ElbeLorCore, so it applies to every instance and to
        // later requests.
        ElbeLorCore.interstitialMinimumInterval = interstitialMinimumInterval;
    }

    /**
     * 노티피케이션 알림이 왔을 때 기기의 라이트를 설정합니다.<p />
     * <code>
     *     <pre>
     * ElbeLor.setNotificationLights(context, Color.WHITE, 1000, 1000);</pre>
     * </code>
     *
     * @param ledColor 단말기의 LED 색
     * @param onMs 단말기의 LED 빛나는 시간(ms)
     * @param offMs 단말기의 LED 꺼지는 시간(ms)
     */
    public static void setNotificationLights(Context context, int ledColor, int onMs, int offMs) {
        try {
            PreferenceHelper.setNotificationLights(context, ledColor, onMs, offMs);
        } catch (Exception e) { VPExceptionHandler.report(e); }
    }

    /**
     * 노티피케이션 알림이 왔을 때 기기의 진동을 설정합니다.<p />
     * 기기가 진동을 주기위해 사용했던 VIBRATE 권한이 필요합니다. <code>AndroidManifest.xml</code>을 확인해 주세요.
     * <code>
     *     <pre>
     * ElbeLor.setNotificationVibrate(context, new long[]{200, 100, 200, 500, 200});</pre>
     * </code>
     *
     * @param pattern 단말기의 진동 패턴
     */
    public static void setNotificationVibrate(Context context, long[] pattern) {
        try {
            PreferenceHelper.setNotificationVibrate(context, pattern);
        } catch (Exception e) { VPExceptionHandler.report(e); }
    }

    /**
     * ElbeLor SDK로부터 푸시를 받을 수 있도록 합니다.<p />
     * <code>
     *     <pre>
     * ElbeLor.setPushEnable(context, true);</pre>
     * </code>
     *
     * @param isPushEnabled PUSH 수신 여부
     */
    public static void setPushEnable(Context context, boolean isPushEnabled) {
        try {
            ElbeLorCore.setPushEnable(context, isPushEnabled);
        } catch (Exception e) { VPExceptionHandler.report(e); }
    }

    /**
     * 발급 받은 시크릿 키를 설정합니다.
     *
     * @param secretKey 시크릿 키
     */
    public static void setSecretKey(Context context, String secretKey) {
        try {
            ElbeLorCore.setSecretKey(secretKey);
        } catch (Exception e) { VPExceptionHandler.report(e); }
    }

    /**
     * This method sets the test status manually.<p />
     *
     * 밸류포션의 테스트 모드를 설정합니다.<br />
     * 테스트 모드에서는 데이터가 집계되지 않습니다.
     *
     * @param isTest 테스트 모드 설정 여부
     */
    @Deprecated
    public static void setTest(boolean isTest) {
        // The banner is logged only when test mode is switched on. Switching it off logs nothing.
        ElbeLorCore.setTest(isTest);
        if (isTest) {
            Log.e("Elbelor", "#############################################################");
            Log.e("Elbelor", " 현재 밸류포션을 테스트 모드로 사용하고 계십니다.");
            Log.e("Elbelor", " 이 빌드에서는 데이터가 집계되지 않습니다.");
            Log.e("Elbelor", " 배포시에는 꼭 ElbeLor.setTest(true); 를 제거해주세요!");
            Log.e("Elbelor", "#############################################################");
            Log.e("Elbelor", "#");
            Log.e("Elbelor", "#############################################################");
            Log.e("Elbelor", " You're using Elbelor as TEST mode.");
            Log.e("Elbelor", " For now, your data will not be collected.");
            Log.e("Elbelor", " Before deploy, you must remove `ElbeLor.setTest(true);`");
            Log.e("Elbelor", "#############################################################");
        }
    }

    /**
     * Set user's your own account type. If email address used, then "email".
     *
     * 유저의 계정 정보를 적어주십시요. 이메일이면 "email"이라 적어주면 됩니다.
     *
     * @param accountType 계정 정보
     */
    public static void setUserAccountType(String accountType) {
        try {
            VPLog.cp(TAG, "setAccountType(" + accountType + ")");
            if (null == accountType) {
                VPLog.w(TAG, "setAccountType(String). First arg is null. It needs a string.");
            } else setUserInfo(KEY_USER_INFO_ACCOUNT_TYPE, accountType);
        } catch (Exception e) { VPExceptionHandler.report(e); }
    }

    /**
     * Set user information - birthday.
     *
     * 유저 정보 중 생년월일을 입력해 주십시요. 예를들어 8월 9일에 태어났으면 20140809입니다.
     *
     * @param birthString YYYYMMDD 포맷의 생일 정보
     */
    public static void setUserBirth(String birthString) {
        try {
            VPLog.cp(TAG, "setUserBirth(" + birthString + ")");
            if (null == birthString) {
                VPLog.w(TAG, "setUserBirth(String). First arg is null. It needs \"YYYYMMDD\" formatted string.");
            } else setUserInfo(KEY_USER_INFO_BIRTHDAY, birthString);
        } catch (Exception e) { VPExceptionHandler.report(e); }
    }

    /**
     * Set user's number of friends from social network service.
     *
     * 유저가 소셜 네트워크에 가진 친구수를 적어주십시요.
     */
    public static void setUserFriends(double number) {
        try {
            VPLog.cp(TAG, "setUserFriends(" + number + ")");
            // The number is stored in String.valueOf form, so 150 becomes "150.0".
            setUserInfo(KEY_USER_INFO_FRIENDS, String.valueOf(number));
        } catch (Exception e) { VPExceptionHandler.report(e); }
    }

    /**
     * Set user's gender.
     *
     * @param genderString "M" or "F" only
     */
    @SuppressLint("DefaultLocale")
    public static void setUserGender(String genderString) {
        try {
            VPLog.cp(TAG, "setUserGender(" + genderString + ")");
            if (null == genderString) {
                VPLog.w(TAG, "setUserGender(String). First arg is null. It needs \"M\" or \"F\".");
            } else {
                // Matching ignores case, so "m" is stored as "M". Any value other than M or F is
                // rejected with a warning and nothing is stored.
                String upperCase = genderString.toUpperCase();
                if (upperCase.equals("M") || upperCase.equals("F")) {
                    setUserInfo(KEY_USER_INFO_GENDER, upperCase);
                } else {
                    VPLog.w(TAG, "setUserGender(String). First arg is not valid. It needs \"M\" or \"F\".");
                }
            }
        } catch (Exception e) { VPExceptionHandler.report(e); }
    }

    /**
     * Set user identifier - ID of a gamer in your system.
     *
     * 유저 정보 중 유저 아이디를 적어주십시요.
     */
    public static void setUserId(String userId) {
        try {
            VPLog.cp(TAG, "setUserId(" + userId + ")");
            if (null == userId) {
                VPLog.w(TAG, "setUserId(String). First arg is null. It needs an ID of a gamer.");
            } else setUserInfo(KEY_USER_INFO_USER_ID, userId);
        } catch (Exception e) { VPExceptionHandler.report(e); }
    }

    /**
     * Set other information with your own key-value pair.
     *
     * @param key key string corresponding with "key" property on server.
     * @param value value string corresponding with "value" property on server.
     */
    public static void setUserInfo(String key, String value) {
        try {
            // A value is sent only when it differs from the stored one. Setting the same value
            // twice triggers one ping, not two.
            String existingValue = ElbeLorCore.getUserInfo().get(key);
            if (null == existingValue || ! existingValue.equals(value)) {
                ElbeLorCore.getUserInfo().put(key, value);
                getInstance().getCore().trackPing("setUserInfo(" + key + " <= " + value + ")");
            }
        } catch (Exception e) { VPExceptionHandler.report(e); }
    }

    @Deprecated
    public static void setUserInfo(HashMap<String, String> userInfo) {
        try {
            VPLog.cp(TAG, "setUserInfo(HashMap<String, String>)");
            // Unlike the varargs overload, this version sends a ping after replacing the map.
            ElbeLorCore.setUserInfo(userInfo);
            getInstance().getCore().trackPing("setUserInfo with a map");
        } catch (Exception e) { VPExceptionHandler.report(e); }
    }

    /**
     * Set other information with your key-value pair arguments.
     *
     * @param params key-value pair list.
     */
    @Deprecated
    public static void setUserInfo(String ... params) {
        try {
            // Arguments are read as key, value pairs. For example ("level", "3", "server", "s1")
            // gives {level=3, server=s1}. An odd count or fewer than 2 arguments is only logged,
            // and the stored info is left unchanged.
            if (params.length < 2) {
                VPLog.w(TAG, "setUserInfo(String...). Not enough args. It needs more than 2.");
            } else if (params.length % 2 != 0) {
                VPLog.w(TAG, "setUserInfo(String...). Invalid args. It needs even number of args.");
            } else {
                HashMap<String, String> map = new HashMap<>();
                for (int i = 0; i < params.length; i += 2) {
                    // A repeated key keeps the value of its last pair, because HashMap.put
                    // overwrites.
                    map.put(params[i], params[i + 1]);
                }
                // This overload replaces the map without calling trackPing.
                ElbeLorCore.setUserInfo(map);
            }
        } catch (Exception e) { VPExceptionHandler.report(e); }
    }

    /**
     * Set user's game bot's level.
     *
     * 유저 정보를 위한 레벨(Level)을 적어주십시요.
     */
    public static void setUserLevel(double levelInt) {
        try {
            VPLog.cp(TAG, "setUserLevel(" + levelInt + ")");
            // Same conversion as setUserFriends: level 7 is stored as "7.0".
            setUserInfo(KEY_USER_INFO_LEVEL, String.valueOf(levelInt));
        } catch (Exception e) { VPExceptionHandler.report(e); }
    }

    /**
     * Set server identifier - ID of a game server in your system.
     *
     * 유저 정보 중 서버 아이디를 적어주십시요.
     */
    public static void setUserServerId(String serverId) {
        try {
            VPLog.cp(TAG, "setUserServerId(" + serverId + ")");
            if (null == serverId) {
                VPLog.w(TAG, "setUserServerId(String). First arg is null. It needs an ID of a game server.");
            } else setUserInfo(KEY_USER_INFO_SERVER_ID, serverId);
        } catch (Exception e) { VPExceptionHandler.report(e); }
    }

    /**
     * 푸시와 팝업 등으로 노티피케이션을 만듭니다.<p />
     * <code>
     *     <pre>
     * ElbeLor.showNotification(this, 0, "리워드 아이템이 부여되었습니다!", "전사 검을 지급하였습니다.", false);</pre>
     * </code>
     *
     * @param code 인터럽트 코드
     * @param title 노티피케이션 제목
     * @param message 노티피케이션 메세지
     * @param isPopup 팝업으로 보여줄 지 여부
     */
    public static void showNotification(Context context, int code, String title, String message, boolean isPopup) {
        try {
            // isPopup selects the "Popup_Normal" style; otherwise the "Notification" style is
            // used.
            PushHelper.showNotification(context, code, title, message, isPopup ? "Popup_Normal" : "Notification");
        } catch (Exception e) { VPExceptionHandler.report(e); }
    }

    public static boolean treatPushMessage(Context context, Bundle data) {
        // Not wrapped in try/catch like the other static helpers, so exceptions reach the caller.
        return PushHelper.treatPushMessage(context, data);
    }

    /**
     * 사용자가 설정했던 기기 라이트 설정을 초기화합니다.(기본값으로 설정)<p />
     *
     * @see #setNotificationLights(Context, int, int, int)
     */
    public static void useDefaultNotificationLights(Context context) {
        try {
            // Zeros for color, on and off are the values this class uses to mean "device default
            // lights".
            PreferenceHelper.setNotificationLights(context, 0, 0, 0);
        } catch (Exception e) { VPExceptionHandler.report(e); }
    }

    /**
     * 사용자가 설정했던 기기 진동 설정을 초기화합니다.(기본값으로 설정)<p />
     *
     * @see #setNotificationVibrate(Context, long[])
     */
    public static void useDefaultNotificationVibrate(Context context) {
        try {
            // A null pattern is the value this class uses to mean "device default vibration".
            PreferenceHelper.setNotificationVibrate(context, null);
        } catch (Exception e) { VPExceptionHandler.report(e); }
    }

    /**
     * If the app is launched by offerwall notes, track the event.
     */
    public void appExecute(final Context context) {
        // The wrapper is created inside the queued task, so it exists by the time the task runs,
        // unless construction failed.
        getCore().addTask(new SafeRunnable() {
            @Override
            protected void runInternal() {
                prepareOfferwallWrapper(context);
                offerwallWrapper.appExecute(context, ElbeLorCore.getClientId());
            }
        });
    }

    /**
     * It is same with `cacheInterstitial(context, ElbeLor.VP_ENDING_INTERSTITIAL)`.
     *
     * Ending Interstitial can be shown by {@link #setInterstitialPlacement(android.app.Activity, String)}
     * with ElbeLor.VP_ENDING_INTERSTITIAL.
     */
    public void cacheEndingInterstitial(Context context) {
        cacheInterstitial(context, VP_ENDING_INTERSTITIAL);
    }

    /**
     * Cache for an interstitial.
     *
     * @param placement a placement string for your destination information of the interstitial ad.
     */
    public void cacheInterstitial(Context context, String placement) {
        // A null publisher is passed through to the core.
        getCore().cacheInterstitial(context, placement, null);
    }

    public void cacheInterstitial(Context context, String placement, String publisher) {
        getCore().cacheInterstitial(context, placement, publisher);
    }

    public void cancelAllInterstitials() {
        AdManager.requestToCancelAllInterstitials();
    }

    /**
     * This method must be called to gather mobile app deep link attribution events that originate from Facebook.
     *
     * @param context The application context.
     */
    public void checkFacebookDeepLink(Context context) {
        getCore().checkFacebookDeepLink(context);
    }

    @Override
    protected void finalize() throws Throwable {
        // Only logs. The singleton is normally kept alive by the static field, so this runs only
        // if that reference is dropped.
        VPLog.i(TAG, "ElbeLor Destroyed");
        super.finalize();
    }

    BeforeOnReadyHandler getBeforeOnReadyHandler() {
        return beforeOnReadyHandler;
    }

    public ElbeLorCore getCore() {
        // The core field is initialized at construction, so this branch only runs if it was
        // cleared.
        if (null == core) {
            synchronized(this) {
                core = new ElbeLorCore();
            }
        }
        return core;
    }

    public CustomActionHandler getCustomActionHandler() {
        return customActionHandler;
    }

    EndingInterstitialHandler getEndingInterstitialHandler() {
        return endingInterstitialHandler;
    }

    /**
     * Get a listener instance which you set.
     *
     * @return {@link com.elbelor.sdk.ElbeLor.ElbeLorListener}.
     */
    public ElbeLorListener getListener() {
        // Returns null if no listener was set, or if the weakly held Activity listener has been
        // collected.
        return null != listener ? listener : (null != listenerRef ? listenerRef.get() : null);
    }

    /**
     * This method is for the purpose of checking of your earned point on Offerwall,
     * or for giving the reward. If this method is called, you can get gathered point not yet used.
     * The point is delivered through the given {@link GetPointListener}.
     *
     * If offerwall isn't initialized, the listener's failedToGet is called.
     */
    public void getPoint(final Context context, final GetPointListener getPointListener) {
        // Runs on the core queue, so an initOfferwall queued earlier has already run. Without a
        // listener the call does nothing. Without a wrapper the listener gets failedToGet with an
        // empty message.
        getCore().addTask(new SafeRunnable() {
            @Override
            protected void runInternal() {
                if (null != getPointListener) {
                    if (null == offerwallWrapper) {
                        getPointListener.failedToGet("");
                    } else offerwallWrapper.getPoint(context, getPointListener);
                }
            }
        });
    }

    public VideoActivityClosingHandler getVideoActivityClosingHandler() {
        return null != videoClosingHandler ? videoClosingHandler : (null != videoClosingHandlerRef ? videoClosingHandlerRef.get() : null);
    }

    public VideoActivityOpeningHandler getVideoActivityOpeningHandler() {
        return null != videoOpeningHandler ? videoOpeningHandler : (null != videoOpeningHandlerRef ? videoOpeningHandlerRef.get() : null);
    }

    public VideoAdListener getVideoAdListener() {
        return null != videoAdListener ? videoAdListener : (null != videoAdListenerRef ? videoAdListenerRef.get() : null);
    }

    /**
     * Returns the custom color if one was set, otherwise the player's default color.
     */
    public int getVideoPlayerColor(VideoPlayerColor colorType) {
        Integer color = videoColorMap.get(colorType);
        // Falls back to PlayerView's default colors when no custom color was set for this type.
        return null != color ? color : PlayerView.getDefaultColors().get(colorType);
    }

    /**
     * Returns the custom dimension if one was set, otherwise the player's default dimension.
     */
    public @NonNull Number getVideoPlayerDimension(VideoPlayerDimension type) {
        Number result = videoDimensionMap.get(type);
        // Custom values are stored as Integer or Float by setVideoPlayerDimension. Defaults come
        // from PlayerView.
        return null == result ? PlayerView.getDefaultDimensions().get(type) : result;
    }

    /**
     * Returns the custom drawable if one was set, otherwise the player's default drawable.
     */
    public Drawable getVideoPlayerDrawable(VideoPlayerDrawable id) {
        Drawable result = videoDrawableMap.get(id);
        // The default drawable is built from the application context held by the core.
        return null == result ? PlayerView.getDefaultDrawables(getCore().getApplicationContext()).get(id) : result;
    }

    public int getVideoPlayerLayout() {
        return videoLayout;
    }

    /**
     * Handles a pending push open event for the given context, if there is one.
     */
    public void handlePushOpenIfExists(Context context) {
        getCore().handlePushOpenIfExists(context);
    }

    /**
     * This method is used for check interstitial's cache status which is ready to show.
     *
     * @return If there is a cached interstitial, then <code>true</code>. If not, then <code>false</code>.
     */
    public boolean hasCachedInterstitial(String placement) {
        boolean result = false;
        try {
            // Any core exception is reported and the method answers false, meaning "not cached".
            result = getCore().hasCachedInterstitial(placement, null);
        } catch (Exception e) { VPExceptionHandler.report(e); }
        return result;
    }

    /**
     * This method is used for check interstitial's cache status which is ready to show using category.
     *
     * @param category category string which you set.
     * @return If there is a cached interstitial, then <code>true</code>. If not, then <code>false</code>.
     */
    public boolean hasCachedInterstitial(String placement, String category) {
        boolean result = false;
        try {
            result = getCore().hasCachedInterstitial(placement, category);
        } catch (Exception e) { VPExceptionHandler.report(e); }
        return result;
    }

    public void initOfferwall(Context context, String userId) {
        initOfferwall(context, userId, null);
    }

    /**
     * This method trys to initialize on Offerwall SDK.<br >
     * It occurs error <code>If you didn't initialize client id</code>
     *
     * @param context application context.
     * @param userId user identifier.
     */
    public void initOfferwall(final Context context, final String userId, final OfferwallInitListener listener) {
        // The wrapper is prepared before the task is queued, so the queued task can check it for
        // null and report the missing library.
        prepareOfferwallWrapper(context);
        getCore().addTask(new SafeRunnable() {
            @Override
            protected void runInternal() {
                if (null == offerwallWrapper) {
                    VPLog.cp(TAG, "You CANNOT use offerwall now.");
                    VPLog.cp(TAG, "You must contain offerwall library.");
                    VPLog.cp(TAG, "Android : contain innovalue-vX.jar.");
                    VPLog.cp(TAG, "Unity : contain ElbeLorOfferwall/libs/offerwall_vX.jar.");
                    // The listener is optional. If it is null, a failed init is only logged.
                    if (null != listener) {
                        listener.failedToInit();
                    }
                } else offerwallWrapper.init(context, userId, ElbeLorCore.getClientId(), listener);
            }
        });
    }

    public boolean isVideoPlayerColorCustom(VideoPlayerColor colorType) {
        // True only when a custom color was set. Reset with colorId 0 to go back to the default.
        Integer color = videoColorMap.get(colorType);
        return null != color;
    }

    /**
     * 유저가 특정 app 설치를 진행하였음을 오퍼월에 전달합니다.
     *
     * @param context application context.
     */
    public void joinComplete(final Context context) {
        getCore().addTask(new SafeRunnable() {
            @Override
            protected void runInternal() {
                prepareOfferwallWrapper(context);
                offerwallWrapper.joinComplete(context, ElbeLorCore.getClientId());
            }
        });
    }

    /**
     * Notifies the offerwall that the user completed its mission.
     */
    public void missionComplete(final Context context) {
        getCore().addTask(new SafeRunnable() {
            @Override
            protected void runInternal() {
                prepareOfferwallWrapper(context);
                offerwallWrapper.missionComplete(context, ElbeLorCore.getClientId());
            }
        });
    }

    /**
     * Does nothing; always returns <code>false</code>.
     */
    @Deprecated
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * This method activate Ending Interstitial by the name `vp_ending_interstitial`.
     *
     * 하기 샘플의 경우는 `vp_ending_interstitial` 명을 가진 엔딩 인터스티셜을 onBackPressed() 콜백에서 열어주도록 한 경우입니다.
     */
    public void onBackPressed(final Activity activity) {
        // Only one ending interstitial request may be pending. A second back press before the
        // result reports VPErrorTypeRequestedTooSoon to the listener and opens nothing.
        if (ElbeLorCore.blockAnotherRequestForEndingInterstitial) {
            VPLog.cp(TAG, "openInterstitial(vp_ending_interstitial) is canceled because it's requested again before receiving result for Ending Interstitial.");
            ElbeLorListener listener = ElbeLor.getInstance().getListener();
            if (null != listener) {
                listener.onFailedToOpenInterstitial(ElbeLor.getInstance(), VP_ENDING_INTERSTITIAL, Error.ErrorCode.VPErrorTypeRequestedTooSoon.getErrorMessage());
            }
        } else {
            // Set before the request is made, so a press that comes in while the request is still
            // being set up is also rejected.
            ElbeLorCore.blockAnotherRequestForEndingInterstitial = true;
            // Replaces any earlier custom action handler. Only the "app_close" action is acted on
            // here.
            setCustomActionHandler(new CustomActionHandler() {
                @Override
                public void customAction(String action, HashMap<String, String> data) {
                    if ("app_close".equals(action)) {
                        // ending_delay is in milliseconds and defaults to 0. A missing key or an
                        // unparsable value such as "abc" closes immediately.
                        int delay = 0;
                        if (data.containsKey("ending_delay")) {
                            try {
                                delay = Integer.parseInt(data.get("ending_delay"));
                            } catch (Exception ignored) { }
                        }

                        EndingInterstitialHandler handler = getEndingInterstitialHandler();
                        // If the app's EndingInterstitialHandler returns true from appClose, it
                        // has handled closing and the Activity is not finished here.
                        if ( ! (null != handler && handler.appClose())) {
                            // Posted to the main looper, so finish runs on the UI thread whatever
                            // thread delivered the action.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activity.finish();
                                }
                            }, delay);
                        }
                    }
                }
            });
            setInterstitialPlacement(activity, VP_ENDING_INTERSTITIAL);
        }
    }

    @Deprecated
    public void onNewIntent(Activity activity, Intent intent) {
        VPLog.cp(TAG, "onNewIntent");
    }

    /**
     * Notify onStart event of an Activity instance.
     *
     * This method must be called for collecting analytics data and callback functions.
     *
     * @param activity your Activity instance.
     */
    public void onStart(final Activity activity) {
        VPLog.cp(TAG, "onStart from Activity");
        // Push-open handling runs for every started Activity, not only the first. Only
        // startSession depends on the count.
        getCore().registerPushOpenSender(activity);
        getCore().handlePushOpenIfExists(activity);
        // Incremented right away, while onStop decrements later. Going from Activity A to B gives
        // A stop, B start (count 2), and then A's delayed stop (count 1), so the session
        // continues.
        sessionCount++;
        boolean newSession = sessionCount == 1;

        if (newSession) {
            VPLog.v(TAG, "do onStart");
            getCore().startSession();
        }
    }

    /**
     * Notify onStop event of an Activity instance.
     *
     * This method must be called for collecting analytics data and callback functions.
     *
     * @param activity your Activity instance.
     */
    public void onStop(final Activity activity) {
        VPLog.cp(TAG, "onStop from Activity " + sessionCount);

        // The decrement runs after getOnStopDelay, 3000 ms by default. A session ends only if no
        // Activity starts within that window.
        Runnable stop = new Runnable() {
            public void run() {
                try {
                    sessionCount--;
                    boolean sessionDone = sessionCount == 0;
                    if (sessionDone) {
                        VPLog.cp(TAG, "do stop session");
                        // Unregisters against the Activity from the stop that reached zero, which
                        // may differ from the last one registered in onStart.
                        getCore().unregisterPushOpenSender(activity);
                        getCore().stopSession();
                    } else {
                        VPLog.cp(TAG, "do keep session");
                    }
                } catch (Exception e) { VPExceptionHandler.report(e); }
            }
        };

        try {
            // new Handler() binds to the calling thread's Looper, so onStop must be called on a
            // thread that has one. The main thread in lifecycle callbacks does. Without a Looper
            // the constructor throws, the exception is reported, and this stop is never counted.
            new Handler().postDelayed(stop, getOnStopDelay());
        } catch (Exception e) { VPExceptionHandler.report(e); }
    }

    @Deprecated
    public void openInterstitial(final Activity activity) {
        // Uses the fixed placement "default" and no publisher.
        getCore().openInterstitial(activity, "default", null);
    }

    /**
     * This method try to open an interstitial on the Activity.<p />
     *
     * 인터스티셜을 액션이 있는 시점에 오픈합니다. (예) 게임중 알림창 등)
     */
    public void openInterstitial(final Activity activity, String placement) {
        getCore().openInterstitial(activity, placement, null);
    }

    public void openInterstitial(final Activity activity, String placement, String publisher) {
        getCore().openInterstitial(activity, placement, publisher);
    }

    public void openOfferwall(final Context context) {
        openOfferwall(context, null);
    }

    /**
     * This method try to open offerwall.<br/>
     * It occurs error <code>If you didn't initialize offerwall</code>
     */
    public void openOfferwall(final Context context, final OnOfferwallClosedListener listener) {
        getCore().addTask(new SafeRunnable() {
            @Override
            protected void runInternal() {
                // Opening needs a wrapper, which only initOfferwall, appExecute, joinComplete or
                // missionComplete create. Otherwise the call is only logged.
                if (null == offerwallWrapper) {
                    VPLog.cp(TAG, "You CANNOT use offerwall now.");
                    VPLog.cp(TAG, "You must initialize it first.");
                    VPLog.cp(TAG, "Android : Call ElbeLor.getInstance().initOfferwall(...).");
                    VPLog.cp(TAG, "Unity : Call ElbeLorManager.InitOfferwall(...).");
                } else {
                    offerwallWrapper.open(context, listener);
                }
            }
        });
    }

    /**
     * 푸시 토큰을 등록합니다.
     *
     * @param pushToken 푸시 토큰
     */
    public void registerPushToken(String pushToken) {
        getCore().registerPushToken(pushToken);
    }

    /**
     * This method make your request options for target ads.
     *
     * @param adRequestOptions make an {@link com.elbelor.sdk.ad.AdRequestOptions} and set each options.
     */
    public void requestAd(AdRequestOptions adRequestOptions) {
        // A null options object is ignored.
        if (null != adRequestOptions)
            getCore().requestAd(adRequestOptions);
    }

    public void setBeforeOnReadyHandler(BeforeOnReadyHandler beforeOnReadyHandler) {
        this.beforeOnReadyHandler = beforeOnReadyHandler;
    }

    public void setEndingInterstitialHandler(EndingInterstitialHandler endingInterstitialHandler) {
        this.endingInterstitialHandler = endingInterstitialHandler;
    }

    /**
     * This method is an alternative of `openInterstitial(Activity)`.
     *
     * If you use various placement,
     * you must send user information via setUserInfo
     * to get possible distribution of your users's interstitial interaction of each placement.
     * Example:
     * <pre>
     * {@code
     * map.put("level_1", "value_1");
     * setUserInfo(map);
     * }
     * </pre>
     */
    public void setInterstitialPlacement(Activity activity, String placement) {
        // Same call as openInterstitial(activity, placement).
        getCore().openInterstitial(activity, placement, null);
    }

    /**
     * Register a listener to this instance. You can receive events
     * which occur when an interstitial ad cached successfully
     * or failed to cache or failed to open.
     *
     * @param newListener a listener instance. ({@link com.elbelor.sdk.ElbeLor.ElbeLorListener})
     */
    public void setListener(ElbeLorListener newListener) {
        listener = null;
        listenerRef = null;
        // Activity listeners are held weakly so this long-lived singleton does not keep a finished
        // Activity alive. Other objects are held strongly. Passing null clears both fields.
        if (newListener instanceof Activity) {
            listenerRef = new WeakReference<>(newListener);
        } else
            listener = newListener;
    }

    public void setVideoActivityClosingHandler(VideoActivityClosingHandler handler) {
        videoClosingHandler = null;
        videoClosingHandlerRef = null;
        // Same rule as setListener: Activity handlers are held weakly, all others strongly.
        if (handler instanceof Activity) {
            videoClosingHandlerRef = new WeakReference<>(handler);
        } else videoClosingHandler = handler;
    }

    public void setVideoActivityOpeningHandler(VideoActivityOpeningHandler handler) {
        videoOpeningHandler = null;
        videoOpeningHandlerRef = null;
        if (handler instanceof Activity) {
            videoOpeningHandlerRef = new WeakReference<>(handler);
        } else videoOpeningHandler = handler;
    }

    public void setVideoAdListener(VideoAdListener handler) {
        videoAdListener = null;
        videoAdListenerRef = null;
        if (handler instanceof Activity) {
            videoAdListenerRef = new WeakReference<>(handler);
        } else videoAdListener = handler;
    }

    public void setVideoPlayerColor(VideoPlayerColor colorType, @ColorInt int color) {
        videoColorMap.put(colorType, color);
    }

    public void setVideoPlayerColorResource(VideoPlayerColor colorType, @ColorRes int colorId) {
        setVideoPlayerColorResource(colorType, colorId, null);
    }

    public void setVideoPlayerColorResource(VideoPlayerColor colorType, @ColorRes int colorId, Resources.Theme theme) {
        // Resource id 0 is never a valid Android resource, so it is used to remove the custom
        // color.
        if (0 == colorId) {
            videoColorMap.remove(colorType);
        } else setVideoPlayerColor(colorType,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? getCore().getApplicationContext().getResources().getColor(colorId, theme)
                        : getCore().getApplicationContext().getResources().getColor(colorId)));
    }

    public void setVideoPlayerDimension(VideoPlayerDimension type, Number value) {
        // A null value removes the custom dimension so the default applies again.
        if (null == value) {
            videoDimensionMap.remove(type);
        } else {
            // Values are normalized by type. Sizes in pixels or units become Integer (12.7 becomes
            // 12) and text sizes become Float (14 becomes 14.0f). getVideoPlayerDimension returns
            // whatever was stored here.
            switch (type) {
                case ProgressbarHeight:
                case TimeTextLeftMargin:
                case TimeTextRightMargin:
                case TimeTextUnit:
                case TitleTextLeftMargin:
                case TitleTextRightMargin:
                case TitleTextUnit:
                case LaunchButtonMargin:
                case MuteButtonMargin:
                case ExpandButtonMargin:
                    videoDimensionMap.put(type, value.intValue());
                    break;
                case TimeTextSize:
                case TitleTextSize:
                    videoDimensionMap.put(type, value.floatValue());
                    break;
            }
        }
    }

    public void setVideoPlayerDrawable(VideoPlayerDrawable id, Drawable drawable) {
        if (null == drawable) {
            videoDrawableMap.remove(id);
        } else videoDrawableMap.put(id, drawable);
    }

    public void setVideoPlayerDrawableResource(VideoPlayerDrawable id, @DrawableRes int drawableId) {
        setVideoPlayerDrawableResource(id, drawableId, null);
    }

    public void setVideoPlayerDrawableResource(VideoPlayerDrawable id, @DrawableRes int drawableId, Resources.Theme theme) {
        // Resource id 0 removes the custom drawable so the default is used.
        if (0 == drawableId) {
            videoDrawableMap.remove(id);
        } else
            setVideoPlayerDrawable(id,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                            ? getCore().getApplicationContext().getResources().getDrawable(drawableId, theme)
                            : getCore().getApplicationContext().getResources().getDrawable(drawableId)));
    }

    public void setVideoPlayerLayout(int alignment) {
        // Stored as given with no range check. It is read back through getVideoPlayerLayout.
        videoLayout = alignment;
    }

    /**
     * Stop session right now. After calling this method, you must call onStart()
     * to restart session.
     */
    public void stopSessionNow() {
        // Only the core session is stopped. sessionCount is left as is, so onStart starts a new
        // session only when the count next moves from 0 to 1.
        getCore().stopSession();
    }

    /**
     * Track deep link events originating from Facebook.
     *
     * @param intentData The data from the Intent's "data" field for this intent.
     *                   This generally corresponds to the URI that was passed in to the Facebook SDK.
     */
    public void trackAttributedFacebookDeepLink(final Uri intentData) {
        // The core call is queued, so it runs after tasks queued before it.
        getCore().addTask(new SafeRunnable() {
            @Override
            protected void runInternal() {
                getCore().trackAttributedFacebookDeepLink(intentData);
            }
        });
    }

    public void trackEvent(String event) {
        // A value passed to the two-argument overloads goes out as text.
        getCore().trackEvent(null, event, null, null);
    }

    public void trackEvent(String event, double value) {
        // String.valueOf(double) always has a decimal part, so 5.0 is sent as "5.0".
        getCore().trackEvent(null, event, null, String.valueOf(value));
    }

    public void trackEvent(String event, float value) {
        // The float is widened to double first, so 0.1f is sent as "0.10000000149011612", not
        // "0.1".
        getCore().trackEvent(null, event, null, String.valueOf((double) value));
    }

    public void trackEvent(String event, int value) {
        // Widened to double, so 5 is sent as "5.0". The category overload for int sends "5".
        getCore().trackEvent(null, event, null, String.valueOf((double) value));
    }

    @Deprecated
    public void trackEvent(String event, String extra) {
        getCore().trackEvent(null, event, null, extra);
    }

    public void trackEvent(String category, String event, String label) {
        getCore().trackEvent(category, event, label, null);
    }

    public void trackEvent(String category, String event, String label, double value) {
        getCore().trackEvent(category, event, label, String.valueOf(value));
    }

    public void trackEvent(String category, String event, String label, float value) {
        // No widening here, so 0.1f is sent as "0.1".
        getCore().trackEvent(category, event, label, String.valueOf(value));
    }

    public void trackEvent(String category, String event, String label, int value) {
        // Sent as a plain integer, for example 5 becomes "5".
        getCore().trackEvent(category, event, label, String.valueOf(value));
    }

    /**
     * 맵 형식의 파라메터 값을 ElbeLor 서버에 보내고, 서버에서 분석된 결과를 데이터 서버에서 확인 가능합니다.<p />
     * 입력 가능한 맵의 요구사항은 다음과 같습니다.<br />
     * <ul>
     *     <li>(C) Contents Id : <code>(string)contents_id</code></li>
     *     <li>(L) Label : <code>(string)label</code></li>
     *     <li>(V) Value : <code>(string)value</code></li>
     * </ul>
     * <code>
     *     <pre>
     * ElbeLor.getInstance().trackEvent(myEvent, myParameters);</pre>
     * </code>
     *
     * @param eventName 이벤트 이름
     * @param parameters 이벤트 파라메터
     */
    @Deprecated
    public void trackEvent(String eventName, Map<String, String> parameters) {
        getCore().trackEvent(eventName, parameters);
    }

    @Deprecated
    public void trackPurchaseEvent(String eventName, double price, String currency) {
        getCore().trackPurchaseEvent(null, eventName, null, price, currency, null, null, null, null);
    }

    @Deprecated
    public void trackPurchaseEvent(String eventName, double price, String currency, VPPurchase googleReceipt) {
        // googleReceipt is dereferenced directly and must not be null. No exception is caught
        // here.
        getCore().trackPurchaseEvent(null, eventName, null, price, currency, null, googleReceipt.getProductId(), googleReceipt.getCampaignId(), googleReceipt.getContentId());
    }

    @Deprecated
    public void trackPurchaseEvent(String eventName, double price, String currency, String channel) {
        getCore().trackPurchaseEvent(null, eventName, null, price, currency, channel, null, null, null);
    }

    @Deprecated
    public void trackPurchaseEvent(String eventName, double price, String currency, String channel, VPPurchase googleReceipt) {
        // googleReceipt must not be null; its ids fill the product, campaign and content fields.
        getCore().trackPurchaseEvent(null, eventName, null, price, currency, channel, googleReceipt.getProductId(), googleReceipt.getCampaignId(), googleReceipt.getContentId());
    }

    public void trackPurchaseEvent(String eventName, double price, String currency, String productName, String productId) {
        // productName goes into the same argument slot that the channel overloads fill with
        // channel.
        getCore().trackPurchaseEvent(null, eventName, null, price, currency, productName, productId, null, null);
    }

    public void trackPurchaseEvent(String eventName, double price, String currency, String productName, String productId, String orderId, String extra) {
        // The event has no field for productName or extra; the order id goes in the core's orderId slot.
        getCore().trackPurchaseEvent(null, eventName, null, price, currency, orderId, productId, null, null);
    }

    /**
     * 인앱 구매 이벤트를 전송합니다.<p />
     *
     * @param category 카테고리 명
     * @param price 구매 시 가격
     * @param currency 구매 시 사용한 통화의 표준 코드
     * @param productName 구매 상품의 이름
     * @param productId 구매 상품의 키
     * @param orderId 주문 번호
     * @param extra 구매 시 추가 정보
     */
    public void trackPurchaseEvent(String category, String studioCampaignId, String placement, double price, String currency, String productName, String productId, String orderId, String extra) {
        // Unlike the other overloads, the second argument is sent as studioCampaignId rather than
        // an event name.
        getCore().trackPurchaseEvent(category, studioCampaignId, placement, price, currency, productName, productId, orderId, extra);
    }

    /**
     * This method unregister registered push token from server.
     * Generally this method is useless, but used in case of unsubscribing notification of certain app.
     */
    public void unregisterPushToken() {
        getCore().unregisterPushToken();
    }

    /**
     * This method is for the purpose of using user's collected offerwalls point.
     * If offerwall isn't initialized, the listener's failedToUse is called.
     *
     * @param usePointListener receives the result of consuming the point.
     */
    public void usePoint(final Context context, final int point, final UsePointListener usePointListener) {
        // Same rules as getPoint: no listener means nothing is done, and no wrapper means
        // failedToUse with an empty message.
        getCore().addTask(new SafeRunnable() {
            @Override
            protected void runInternal() {
                if (null != usePointListener) {
                    if (null == offerwallWrapper) {
                        usePointListener.failedToUse("");
                    } else offerwallWrapper.usePoint(context, point, usePointListener);
                }
            }
        });
    }

    public interface ElbeLorListener {
        void onCachedInterstitial(ElbeLor elbeLor, String placement);
        void onClosedInterstitial(ElbeLor elbeLor, String placement);
        /**
         * Still part of the interface, so every implementation must provide it.
         */
        @Deprecated
        void onCompleteConversion(ElbeLor elbeLor, String instanceId);
        void onFailedToCacheInterstitial(ElbeLor elbeLor, String placement, String errorMessage);
        void onFailedToOpenInterstitial(ElbeLor elbeLor, String placement, String errorMessage);
        void onReadyToOpenInterstitial(ElbeLor elbeLor, String placement);
        void onRequestedOpen(ElbeLor elbeLor, String placement, String events);
        void onRequestedPurchase(ElbeLor elbeLor, String placement, VPPurchase vpPurchase);
        void onRequestedReward(ElbeLor elbeLor, String placement, ArrayList<VPReward> vpRewards);
    }

    /**
     * Lets the app continue or cancel opening an interstitial before it is shown.
     */
    public abstract static class BeforeOnReadyHandler {

        /**
         * Called if the interstitial getting delivered from Elbelor server is ready to show.
         */
        public abstract void beforeOnReady(final Activity activity, final String placement);

        /**
         * Set by continueOpeningInterstitial and cleared after the first invoke, so each continue
         * allows at most one invoke.
         */
        private boolean readyToInvoke;
        private Runnable cancelCallback;
        private Runnable continueCallback;
        private Runnable invokeCallback;

        /**
         * The inheriting class can override this method if invoking the interstitial is required besides delaying and continuing.
         *
         * @see #cancelOpeningInterstitial()
         * @see #continueOpeningInterstitial()
         * @see #continueInvokingInterstitial()
         */
        public boolean allowInvokingAfterOpening() {
            // Return false to open the interstitial without invoking it yet. The subclass must
            // then call continueInvokingInterstitial later.
            return true;
        }

        /**
         * Runs the cancel callback if one was set. It does not change readyToInvoke.
         */
        public void cancelOpeningInterstitial() {
            if (null != cancelCallback) {
                cancelCallback.run();
            }
        }

        public void continueInvokingInterstitial() {
            // Does nothing unless continueOpeningInterstitial has run since the last invoke, so
            // repeated calls invoke at most once.
            if (readyToInvoke) {
                if (null != invokeCallback) {
                    invokeCallback.run();
                }
                readyToInvoke = false;
            }
        }

        public void continueOpeningInterstitial() {
            // The continue callback runs first. Only after that is invoking allowed, and it
            // happens right away when allowInvokingAfterOpening returns true.
            if (null != continueCallback) {
                continueCallback.run();
            }
            readyToInvoke = true;
            if (allowInvokingAfterOpening())
                continueInvokingInterstitial();
        }

        protected void setCancelCallback(Runnable cancelCallback) {
            this.cancelCallback = cancelCallback;
        }

        protected void setContinueInvokeCallback(Runnable onContinue, Runnable onInvoke) {
            this.continueCallback = onContinue;
            this.invokeCallback = onInvoke;
        }

    }

    public interface EndingInterstitialHandler {
        /**
         * Returning true means the app handles closing itself, and onBackPressed will not finish
         * the Activity.
         */
        boolean appClose();
        boolean adNotFound();
        void onClosed();
        void onBackPressed();
    }

    public static abstract class CustomActionHandler {
        public abstract void customAction(String actionName, HashMap<String, String> actionData);
    }

    public interface OfferwallInitListener {
        void inited();
        void failedToInit();
    }

}
