/*
 * Picks one of two login back ends, the Naver OAuth library or the NeoId token manager, and
 * exposes each as an enum constant with the same provider operations. isLogin calls init first, so
 * callers need no separate init step; the Naver refresh check also calls init first. Login always
 * runs through a builder, and a null context yields a shared builder whose calls do nothing.
 * Logout clears the back end's token, removes WebView cookies and re-runs FeatureChecker.check.
 * currentLoginType picks the constant from the SDK's configured login mode.
 */
package com.naver.glink.android.sdk.login;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.util.FeatureChecker;
import com.naver.glink.android.sdk.api.requests.GRequests;
import com.naver.glink.android.sdk.login.LoginBuilders.LoginBuilder;
import com.naver.glink.android.sdk.login.neoid.NeoIdSdkManager;
import com.naver.glink.android.sdk.ui.AlertDialogFragmentView;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.data.OAuthLoginState;

public class LoginHelper {

    /**
     * Both constants implement login as builder(context, listener).execute() with default options,
     * so any option must be set through builder instead.
     */
    interface LoginProvider {
        void init(Context context);
        boolean isLogin(Context context);
        boolean isNeedRefreshToken(Context context);
        String getAccessToken();
        void login(Context context, Glink.OnLoggedInListener listener);
        void logout(Context context);
        LoginBuilder builder(Context context, Glink.OnLoggedInListener listener);
    }

    public enum LoginType implements LoginProvider {
        NAVER {

            @Override
            public void init(Context context) {
                // Initialises only while the library reports NEED_INIT, so repeated calls do not
                // reinitialise. The client id and secret come from the SDK config.
                if (context != null && OAuthLoginState.NEED_INIT.equals(OAuthLogin.getInstance().getState(context))) {
                    String clientId = SdkUtils2.getConfig().naverLoginInfo.clientId;
                    String clientSecret = SdkUtils2.getConfig().naverLoginInfo.clientSecret;
                    OAuthLogin.getInstance().init(context, clientId, clientSecret, "glink");
                }
            }

            @Override
            public boolean isLogin(Context context) {
                init(context);
                // init ignores a null context, and the && stops before getState, so a null context
                // yields false rather than an exception.
                return context !=null && OAuthLoginState.OK == OAuthLogin.getInstance().getState(context);
            }

            @Override
            public boolean isNeedRefreshToken(Context context) {
                init(context);
                return context !=null && OAuthLoginState.NEED_REFRESH_TOKEN == OAuthLogin.getInstance().getState(context);
            }

            @Override
            public String getAccessToken() {
                // Takes the context from the SDK rather than from a parameter, so this returns
                // null until the SDK has a context.
                Context context = SdkUtils2.getContext();
                return (context == null) ? null : OAuthLogin.getInstance().getAccessToken(context);
            }

            @Override
            public void login(Context context, Glink.OnLoggedInListener listener) {
                builder(context, listener).execute();
            }

            @Override
            public void logout(Context context) {
                // The order is: sign out of the library, then drop WebView cookies so that web
                // pages lose the session too, then re-run FeatureChecker.check with no callback.
                if (context != null) {
                    init(context);
                    OAuthLogin.getInstance().logout(context);
                    clearCookies(context);
                    FeatureChecker.check(context, null);
                }
            }


            @Override
            public LoginBuilder builder(Context context, Glink.OnLoggedInListener listener) {
                // A null context returns the shared no-op builder, so execute silently does
                // nothing and the listener is never called.
                return (context == null) ? NO_OP_BUILDER : new NaverLoginBuilder(listener);
            }
        },
        NEO_ID {
            @Override
            public void init(Context context) {
                // Unlike NAVER, the token state is read without a context. The context is only
                // needed to initialise the manager.
                if (context != null && NeoIdSdkManager.NeoIdTokenState.NEED_INIT == NeoIdSdkManager.getTokenState()) {
                    NeoIdSdkManager.init(context);
                }
            }

            @Override
            public boolean isLogin(Context context) {
                init(context);
                return context !=null && NeoIdSdkManager.NeoIdTokenState.OK == NeoIdSdkManager.getTokenState();
            }

            @Override
            public boolean isNeedRefreshToken(Context context) {
                // NeoId never reports a need to refresh, and this check skips init.
                return false;
            }

            @Override
            public String getAccessToken() {
                return NeoIdSdkManager.getAccessToken();
            }

            @Override
            public void login(Context context, Glink.OnLoggedInListener listener) {
                builder(context, listener).execute();
            }

            @Override
            public void logout(Context context) {
                if (context != null) {
                    init(context);
                    NeoIdSdkManager.clearToken();
                    // Besides clearing the local token, this sends a server logout request with no
                    // callback.
                    GRequests.logoutRequest().execute(context, null);
                    clearCookies(context);
                    FeatureChecker.check(context, null);
                }
            }

            @Override
            public LoginBuilder builder(Context context, Glink.OnLoggedInListener listener) {
                return (context == null) ? NO_OP_BUILDER : new NeoIdLoginBuilder(listener);
            }
        };
    }

    /**
     * Shared builder used for a null context. Every setter returns the builder itself and execute
     * does nothing, so the listener is never told of any result.
     */
    private static LoginBuilder NO_OP_BUILDER = new LoginBuilder() {
        @Override
        public LoginBuilder setMessage(String alertMessage, AlertDialogFragmentView.ConfirmListener alertListener) {
            return this;
        }

        @Override
        public LoginBuilder setShowDialog(boolean showDialog) {
            return this;
        }

        @Override
        public void execute() {
        }
    };

    public static LoginType currentLoginType() {
        return loginTypeFor(SdkUtils2.isNaverLogin());
    }

    /**
     * true maps to NAVER and false maps to NEO_ID.
     */
    public static LoginType loginTypeFor(boolean isNaverOAuth) {
        return isNaverOAuth ? LoginType.NAVER : LoginType.NEO_ID;
    }

    @SuppressWarnings("deprecation")
    private static void clearCookies(Context context) {
        // On API 22 and above, cookies are removed and flushed directly. Older versions create a
        // CookieSyncManager and sync around the removal so that it is persisted.
        if (Build.VERSION.SDK_INT >= 22) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }
}
