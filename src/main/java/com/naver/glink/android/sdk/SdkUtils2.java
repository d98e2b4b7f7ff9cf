package com.naver.glink.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.naver.glink.android.sdk.configure.Config;
import com.naver.glink.android.sdk.configure.DisplayConfig;
import com.naver.glink.android.sdk.configure.Theme;
import com.naver.glink.android.sdk.ui.main.MainFragmentHelper;
import com.naver.glink.android.sdk.ui.main.MainFragmentView;
import com.naver.glink.android.sdk.ui.parent.ProgressDialogHelper;
import com.naver.glink.android.sdk.ui.parent.plugfragment.FragmentStackManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;

/**
 * The SDK's state: the host activity, the settings (assets/glink.json) and what follows from them,
 * and the panel's lifecycle.
 */
public class SdkUtils2 {

    /** Settings file in the app's assets. */
    static final String SETTINGS_FILE = "glink.json";
    /** System property that points the server host elsewhere, e.g. at a local cafe server. */
    static final String SERVER_HOST_PROPERTY = "glink.server.host";

    private static final SdkUtils2 instance = new SdkUtils2();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public Config config;
    private Context context;
    private Theme theme;

    protected SdkUtils2() {
    }

    /**
     * Binds the SDK to the host activity and reads the settings.
     */
    public static void init(Activity activity) {
        Config config;
        try {
            Reader reader = new InputStreamReader(activity.getAssets().open(SETTINGS_FILE), "UTF-8");
            try {
                config = new Gson().fromJson(reader, Config.class);
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + SETTINGS_FILE, e);
        }
        String host = System.getProperty(SERVER_HOST_PROPERTY);
        if (host != null) {
            config.server.host = host;
        }
        instance.context = activity;
        instance.config = config;
        instance.theme = new Theme(Color.parseColor(config.themeColor), Color.parseColor(config.tabBackgroundColor));
    }

    public static SdkUtils2 getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.context;
    }

    public static Config getConfig() {
        return instance.config;
    }

    public static Theme theme() {
        return instance.theme;
    }

    public static DisplayConfig getDisplayConfig() {
        Resources resources = instance.context != null ? instance.context.getResources() : Resources.getSystem();
        return new DisplayConfig(resources.getDisplayMetrics(), isLandscape());
    }

    // Other names callers use for getConfig, theme and getDisplayConfig.
    public static Config getConfiguration() { return getConfig(); }
    public static Config getChannelInfo() { return getConfig(); }
    public static Theme getTheme() { return theme(); }
    public static DisplayConfig scaler() { return getDisplayConfig(); }
    public static DisplayConfig getScaler() { return getDisplayConfig(); }
    public static DisplayConfig getSizeScaler() { return getDisplayConfig(); }
    public static DisplayConfig getDimensions() { return getDisplayConfig(); }
    public static DisplayConfig display() { return getDisplayConfig(); }
    public static DisplayConfig getTabDimens() { return getDisplayConfig(); }
    public void applyTheme(View view) { theme.applyTo(view); }

    public boolean isKoreanAvailable() {
        return config.koreanAvailable;
    }

    public static String getString(int resId, Object... args) {
        return instance.context.getString(resId, args);
    }

    public static Map<String, String> getArticleRequestOption() {
        return getConfig().articleRequestOption;
    }

    // Settings.
    public static boolean useSsl() { return getConfig().useSsl; }
    public static boolean isStaging() { return getConfig().phase == Config.Phase.STAGE; }
    public static boolean isRelease() { return getConfig().phase == Config.Phase.REAL; }
    public static boolean isNaverLogin() { return "NAVER".equals(getConfig().login); }
    public static boolean isCopyrightEnabled() { return getConfig().copyright; }
    public static boolean isTransparencyEnabled() { return getConfig().transparency; }
    public static boolean isCafeInfoInList() { return getConfig().cafeInfoInList; }
    public static boolean hasFixedMainBanner() { return getConfig().fixedMainBanner; }
    public static boolean isDomestic() { return getConfig().domestic; }
    public static boolean isPlugMode() { return getConfig().plugMode; }
    public static boolean isCafeApi() { return getConfig().cafeApi; }
    public static boolean useNewApi() { return getConfig().newApi; }
    public static boolean useWebViewArticle() { return getConfig().webViewArticle; }
    public static boolean isVideoRecordEnabled() { return getConfig().videoRecord; }
    public static boolean isVideoUploaderEnabled() { return getConfig().videoUploader; }

    // Screen.
    public static boolean isLandscape() {
        Resources resources = instance.context != null ? instance.context.getResources() : Resources.getSystem();
        return resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isWideScreen() {
        Resources resources = instance.context != null ? instance.context.getResources() : Resources.getSystem();
        return resources.getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** A phone in landscape: little height for the panel. */
    public static boolean isCompactLayout() {
        return isLandscape() && !isWideScreen();
    }

    // Host.
    /** The panel lives in a window of a context that is not an activity (a service). */
    public static boolean isServiceMode(Context context) {
        return !(context instanceof Activity);
    }

    /** Results of started activities come back through RequestActivity, not the host activity. */
    public static boolean isPlugged(Context context) {
        return isPlugMode() || isServiceMode(context);
    }

    /** Touches can be passed through the panel only to an activity beneath it. */
    public static boolean isTransparencyBlocked(Context context) {
        return !(context instanceof Activity);
    }

    /** A panel in a service window would cover the picker activity. */
    public static boolean shouldHideWhilePicking(Context context) {
        return isServiceMode(context);
    }

    /** Dialogs of a service-mode panel take the params of the main panel's window. */
    public static WindowManager.LayoutParams getServiceWindowParams(Context context) {
        MainFragmentView main = MainFragmentHelper.getMainFragment();
        return main != null ? main.getWindowParam() : null;
    }

    // Panel lifecycle.
    /** The main panel is open, expanded or collapsed. */
    public static boolean isShowing() {
        return MainFragmentHelper.getMainFragment() != null;
    }

    public static boolean isMainShowing(Context context) { return isShowing(); }

    /** Closes the panel: every SDK window goes and the back stack empties. */
    public static void close(Context context) {
        ProgressDialogHelper.reset();
        FragmentStackManager.getInstance().destroyDialogFragments();
    }

    /** Closes the panel and finishes the activity hosting it. */
    public static void finish(Context context) {
        close(context);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /** The host activity goes away: the panel closes and the SDK lets go of the activity. */
    public static void stop(Activity activity, boolean finish) {
        if (finish) {
            finish(activity);
        } else {
            close(activity);
        }
        if (instance.context == activity) {
            instance.context = null;
        }
    }

    /** A panel restored from saved state has lost its screens, so it is closed. */
    public static void handleRestoredState(Context context) {
        close(context);
    }

    /** The collapsed panel gives the input back to the game beneath it. */
    public static void notifyCollapsed(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).onWindowFocusChanged(true);
        }
    }

    public static void post(Runnable runnable) {
        handler.post(runnable);
    }

    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    public static class ConfigChangedEvent {
        public ConfigChangedEvent() {
        }
    }
}
