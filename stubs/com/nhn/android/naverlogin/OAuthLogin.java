package com.nhn.android.naverlogin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.nhn.android.naverlogin.data.OAuthLoginState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for OAuthLogin of the Naver login SDK (com.nhn.android.naverlogin, not served on Maven
 * Central); only the members the glink login code calls. It keeps the tokens that the stand-in
 * login page {@link com.nhn.android.naverlogin.ui.OAuthLoginActivity} hands out in the app's
 * preferences, and mints a fresh access token on refresh. No Naver server is asked; as Naver's
 * side, it tells whose an access token is ({@link #userOf}), which the cafe stand-in asks.
 */
public class OAuthLogin {
    private static final String PREFERENCES = "NaverOAuthLoginStandIn";
    private static final String ACCESS_TOKEN = "ACCESS_TOKEN";
    private static final String REFRESH_TOKEN = "REFRESH_TOKEN";
    private static final String USER_ID = "USER_ID";
    /** Naver's side: the user id of each access token handed out. */
    private static final Map<String, String> users = new HashMap<>();
    private static final OAuthLogin INSTANCE = new OAuthLogin();

    /** The handler the login page reports to. */
    public static OAuthLoginHandler mOAuthLoginHandler;

    private boolean initialized;

    public static OAuthLogin getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
        initialized = true;
    }

    public OAuthLoginState getState(Context context) {
        if (!initialized) {
            return OAuthLoginState.NEED_INIT;
        } else if (!TextUtils.isEmpty(getAccessToken(context))) {
            return OAuthLoginState.OK;
        } else if (!TextUtils.isEmpty(getRefreshToken(context))) {
            return OAuthLoginState.NEED_REFRESH_TOKEN;
        }
        return OAuthLoginState.NEED_LOGIN;
    }

    public String getAccessToken(Context context) {
        return preferences(context).getString(ACCESS_TOKEN, null);
    }

    public String getRefreshToken(Context context) {
        return preferences(context).getString(REFRESH_TOKEN, null);
    }

    /**
     * Blocking, as the SDK's: a new access token while a refresh token is held, else null.
     */
    public String refreshAccessToken(Context context) {
        if (TextUtils.isEmpty(getRefreshToken(context))) {
            return null;
        }
        String accessToken = newToken();
        preferences(context).edit().putString(ACCESS_TOKEN, accessToken).apply();
        register(accessToken, preferences(context).getString(USER_ID, null));
        return accessToken;
    }

    public void logout(Context context) {
        register(getAccessToken(context), null);
        preferences(context).edit().remove(ACCESS_TOKEN).remove(REFRESH_TOKEN).apply();
    }

    /** For the stand-in login page: the user with this id logged in. */
    public void saveTokens(Context context, String userId) {
        String accessToken = newToken();
        preferences(context).edit().putString(ACCESS_TOKEN, accessToken)
                .putString(REFRESH_TOKEN, newToken()).putString(USER_ID, userId).apply();
        register(accessToken, userId);
    }

    /** The id of the user whose access token this is; null for a token not handed out or logged out. */
    public static synchronized String userOf(String accessToken) {
        return users.get(accessToken);
    }

    private static synchronized void register(String accessToken, String userId) {
        if (userId == null) {
            users.remove(accessToken);
        } else {
            users.put(accessToken, userId);
        }
    }

    private static String newToken() {
        return UUID.randomUUID().toString();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
