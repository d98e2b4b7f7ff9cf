/*
 * Runs the in-app login flow and keeps the session token. login checks connectivity and fetches
 * the connections response. startLoginBrowser then stores the listener and opens
 * NeoIdInAppBrowserActivity with the login URL and the finish path. Later, requestLoginResult
 * fetches the result with Volley, and handleLoginResponse saves the token and SNS code through
 * TokenStorage before notifyLoggedIn fires the listener once. init must run first, because
 * appContext backs the request queue, token storage and getTokenState, which reports NEED_INIT
 * until then.
 */
package com.naver.glink.android.sdk.login.neoid;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.util.NetworkUtils;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.request.RequestHelper;
import com.naver.glink.android.sdk.api.request.RequestListener;
import com.naver.glink.android.sdk.api.request.VolleyQueue;
import com.naver.glink.android.sdk.api.requests.CacheRequests;

import java.util.HashMap;
import java.util.Map;

public class NeoIdSdkManager {
    public static enum NeoIdTokenState {
        NEED_INIT,
        NEED_LOGIN,
        OK,
    }

    private static String TAG = NeoIdSdkManager.class.getSimpleName();

    /**
     * Application context set by init and null before it. While it is null, TokenStorage reads
     * return "" and writes are skipped.
     */
    private static Context appContext;
    /**
     * Holds a single pending listener. A new login replaces it, and notifyLoggedIn clears it after
     * one call.
     */
    private static Glink.OnLoggedInListener loggedInListener;

    public static String getSdkVersion() {
        // This value also appears in the user agent built by DeviceInfoUtils.
        return "0.1.11";
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void login(final Context context, final Glink.OnLoggedInListener listener) {
        // When offline, only a toast is shown and the listener is never stored or called.
        if (!NetworkUtils.isConnected(context)) {
            Toast.makeText(context, R.string.network_error, Toast.LENGTH_LONG).show();
        } else {
            CacheRequests.connectionsRequest.execute(context, new RequestListener() {
                // Helper on the anonymous listener. onSuccess casts the generic response to the
                // connections type and delegates here.
                public void onConnectionsResponse(GResponses.ConnectionsResponse response) {
                    startLoginBrowser(context, listener, response);
                }

                @Override
                public void onSuccess(Response response) {
                    onConnectionsResponse((GResponses.ConnectionsResponse) response);
                }
            });
        }
    }

    /**
     * A network error reports false to the pending listener. A successful response body is parsed
     * by handleLoginResponse.
     */
    static void requestLoginResult(String url) {
        StringRequest request = new StringRequest(url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleLoginResponse(response);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                Log.e(TAG, "login result error: " + error);
                notifyLoggedIn(false);
            }
        });
        VolleyQueue.getInstance(appContext).getRequestQueue().add(request);
    }

    static void notifyLoggedIn(boolean loggedIn) {
        if (loggedInListener != null) {
            loggedInListener.onLoggedIn(loggedIn);
            // The listener is cleared after the call, so a later result cannot fire it a second
            // time.
            loggedInListener = null;
        }
    }

    public static void clearLoggedInListener() {
        // Drops the pending listener without calling it, so a login that finishes afterwards
        // reports to no one.
        loggedInListener = null;
    }

    private static void startLoginBrowser(Context context, Glink.OnLoggedInListener listener, GResponses.ConnectionsResponse connectionsResponse) {
        loggedInListener = listener;

        Map<String, String> param = new HashMap<String, String>();
        param.put("cafeId", String.valueOf(SdkUtils2.getInstance().config.cafeId));
        // -1 means there is no channel, so the parameter is omitted.
        if (CacheRequests.getChannelId() != -1) {
            param.put("channelId", String.valueOf(CacheRequests.getChannelId()));
        }
        param.put("clientId", SdkUtils2.getInstance().config.clientId);
        param.put("timeZoneId", RequestHelper.getTimeZoneId());
        param.put("langCode", RequestHelper.getSystemLangCode());
        param.put("androidPackage", context.getPackageName());

        String queryString = RequestHelper.makeQueryString(param);
        String loginUrl = connectionsResponse.optional.apis.getLogin() + "?" + queryString;
        // The finish path is passed to the browser activity under "finish_url", next to the login
        // URL.
        String finishUrlRegex = connectionsResponse.optional.apis.finish_path;

        Intent intent = new Intent(context, NeoIdInAppBrowserActivity.class);
        intent.putExtra("url", loginUrl);
        intent.putExtra("finish_url", finishUrlRegex);
        context.startActivity(intent);
    }

    static void handleLoginResponse(String body) {
        try {
            Gson gson = new GsonBuilder().create();
            GResponses.LoginResponse loginResponse = gson.fromJson(body, GResponses.LoginResponse.class);
            // A successful response with an empty token saves nothing but still reports true.
            if (loginResponse.isSuccess()) {
                String accessToken = loginResponse.rtn_data.token;
                if (!TextUtils.isEmpty(accessToken)) {
                    TokenStorage.saveAccessToken(appContext, accessToken);
                    TokenStorage.saveSnsCode(appContext, loginResponse.rtn_data.sns_cd);
                }
            }
            notifyLoggedIn(loginResponse.isSuccess());
        } catch (Exception e) {
            // A parse failure, or a null body that makes isSuccess throw, is only logged. The
            // listener is not called and stays pending.
            Log.e(TAG, "exception: " + e);
        }
    }

    public static NeoIdTokenState getTokenState() {
        // Before init, the token cannot be read, so the state is NEED_INIT. After init, an empty
        // or missing token means NEED_LOGIN.
        if (appContext == null) {
            return NeoIdTokenState.NEED_INIT;
        } else {
            if (TextUtils.isEmpty(TokenStorage.getAccessToken(appContext))) {
                return NeoIdTokenState.NEED_LOGIN;
            } else {
                return NeoIdTokenState.OK;
            }
        }
    }

    public static String getAccessToken() {
        return TokenStorage.getAccessToken(appContext);
    }

    public static void clearToken() {
        // Logout writes empty strings instead of removing the keys. getTokenState then reports
        // NEED_LOGIN.
        TokenStorage.saveAccessToken(appContext, "");
        TokenStorage.saveSnsCode(appContext, "");
    }
}
