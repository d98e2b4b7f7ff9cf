package com.naver.glink.android.sdk.api.request;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.api.Response;

/**
 * Callbacks of a {@link Request}, run on the main thread. onSuccess or onFailure runs first, then
 * onFinally with the same arguments.
 * <p>
 * On failure the error is null when the server answered with an error (the response then carries
 * it, see {@link Response#getError()}); it is set for a transport failure, where the response is
 * null unless the body could still be read.
 */
public class RequestListener<T extends Response> {

    public void onSuccess(T response) {
    }

    public void onFailure(T response, VolleyError error) {
    }

    public void onFinally(T response, VolleyError error) {
    }
}
