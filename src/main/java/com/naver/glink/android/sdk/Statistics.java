package com.naver.glink.android.sdk;

import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.request.RequestBuilders;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts panel events on the server, e.g. "GSP" when the panel is put away.
 */
public class Statistics {

    public static void sendRequest(String code) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("code", code);
        RequestBuilders.PLUG.get("/statistics", parameters, Response.class).execute(SdkUtils2.getContext(), null);
    }
}
