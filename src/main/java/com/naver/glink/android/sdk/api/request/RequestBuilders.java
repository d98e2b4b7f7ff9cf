package com.naver.glink.android.sdk.api.request;

import android.text.TextUtils;

import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.requests.CacheRequests;
import com.naver.glink.android.sdk.login.LoginHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Starting points of the requests of the three services: the cafe API (PLUG), likes (LIKE) and
 * the comment box (COMMENT). All of them go to the configured server host and carry the user
 * agent, the consumer key and, once logged in, the access token. PLUG requests also name the cafe
 * and, once the cafe is loaded, its channel.
 */
public enum RequestBuilders {

    PLUG {
        @Override
        Map<String, String> defaultParameters() {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("cafeId", String.valueOf(SdkUtils2.getInstance().config.cafeId));
            if (CacheRequests.getChannelId() != -1) {
                parameters.put("channelId", String.valueOf(CacheRequests.getChannelId()));
            }
            return parameters;
        }
    },
    LIKE,
    COMMENT;

    Map<String, String> defaultParameters() {
        return new HashMap<>();
    }

    private static Map<String, String> defaultHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", RequestHelper.getUserAgent());
        headers.put("consumerKey", SdkUtils2.getConfig().service.consumerKey);
        String token = LoginHelper.currentLoginType().getAccessToken();
        if (!TextUtils.isEmpty(token)) {
            headers.put("Authorization", "Bearer " + token);
        }
        return headers;
    }

    public <T extends Response> Request<T> get(String path, Class<T> responseClass) {
        return get(path, new HashMap<String, String>(), responseClass);
    }

    public <T extends Response> Request<T> get(String path, Map<String, String> parameters, Class<T> responseClass) {
        return builder(path, parameters, responseClass).method(com.android.volley.Request.Method.GET).toRequest();
    }

    public <T extends Response> Request<T> post(String path, Class<T> responseClass) {
        return post(path, new HashMap<String, String>(), responseClass);
    }

    public <T extends Response> Request<T> post(String path, Map<String, String> parameters, Class<T> responseClass) {
        return builder(path, parameters, responseClass).method(com.android.volley.Request.Method.POST).toRequest();
    }

    public <T extends Response> RequestBuilder<T> builder(String path, Map<String, String> parameters, Class<T> responseClass) {
        return builder(parameters, responseClass).path(path);
    }

    /**
     * A GET without a path yet; the given parameters come after (and over) the defaults.
     */
    public <T extends Response> RequestBuilder<T> builder(Map<String, String> parameters, Class<T> responseClass) {
        RequestBuilder<T> builder = new RequestBuilder<T>()
                .host(SdkUtils2.getConfig().server.host)
                .headers(defaultHeaders())
                .responseClass(responseClass);
        builder.parameters.putAll(defaultParameters());
        builder.parameters.putAll(parameters);
        return builder;
    }
}
