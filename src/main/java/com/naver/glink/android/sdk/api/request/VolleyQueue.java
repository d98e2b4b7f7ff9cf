/*
 * Builds a single Volley RequestQueue on first use and hands it to every Request. getInstance is
 * synchronized, so concurrent first calls still create just one queue.
 */
package com.naver.glink.android.sdk.api.request;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.navercorp.volleyextensions.volleyer.multipart.stack.MultipartHttpStackWrapper;
import com.navercorp.volleyextensions.volleyer.multipart.stack.MultipartHurlStack;

/**
 * The one request queue of the SDK; multipart requests go through volleyer's multipart stack.
 */
public class VolleyQueue {

    private static VolleyQueue instance;

    private final RequestQueue requestQueue;

    private VolleyQueue(Context context) {
        // Uses the application context, so the long-lived queue holds no Activity. The context
        // passed to later getInstance calls is ignored.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext(),
                new MultipartHttpStackWrapper(new HurlStack(), new MultipartHurlStack()));
    }

    public static synchronized VolleyQueue getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyQueue(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
