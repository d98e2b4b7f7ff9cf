/*
 * Turns a RequestBuilder into a Volley call. execute builds an HttpContent (parameters in the
 * query for GET, or a form or multipart body for POST), wraps it in a VolleyerRequest and adds it
 * to the shared VolleyQueue. Both Volley callbacks go through deliver, which releases the progress
 * taken in execute before calling the listener; cancel releases it too. showProgress and
 * checkNetworkConnected must be set before execute, because execute reads them once.
 */
package com.naver.glink.android.sdk.api.request;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.ui.parent.ProgressDialogHelper;
import com.naver.glink.android.sdk.util.NetworkUtils;
import com.navercorp.volleyextensions.volleyer.http.HttpContent;
import com.navercorp.volleyextensions.volleyer.http.HttpMethod;
import com.navercorp.volleyextensions.volleyer.multipart.AbstractPart;
import com.navercorp.volleyextensions.volleyer.multipart.StringPart;
import com.navercorp.volleyextensions.volleyer.request.VolleyerRequest;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * One call to the server, sent on the SDK's Volley queue by {@link #execute}. The answer is read
 * into T whatever the status code: T without an error is a success, T with an error a server
 * failure (error null); a call that got no readable answer fails with its VolleyError.
 */
public class Request<T extends Response> {

    /**
     * The builder is referenced, not copied, so changes made to it before execute still show up in
     * the call.
     */
    private final RequestBuilder<T> builder;
    private boolean showProgress;
    private boolean checkNetworkConnected;
    /**
     * Stays null until execute sends the call, which is how cancel tells that a request was never
     * sent.
     */
    private VolleyerRequest<T> volleyRequest;
    /**
     * Non-null only while this request holds the progress, so each acquire is released at most
     * once.
     */
    private String progressTag;

    Request(RequestBuilder<T> builder) {
        this.builder = builder;
    }

    /**
     * Shows the tab progress while the call runs.
     */
    public Request<T> showProgress(boolean showProgress) {
        this.showProgress = showProgress;
        return this;
    }

    /**
     * Without a connection the call is not sent: a toast tells so and the listener fails with a
     * NoConnectionError.
     */
    public Request<T> checkNetworkConnected(boolean checkNetworkConnected) {
        this.checkNetworkConnected = checkNetworkConnected;
        return this;
    }

    public String getUrl() {
        String url = builder.host + builder.path;
        // Only GET puts parameters in the URL. The separator depends on whether the path already
        // has a query: host "h", path "/a?x=1" and parameters {b=2} give "h/a?x=1&b=2".
        if (builder.method == com.android.volley.Request.Method.GET && !builder.parameters.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + RequestHelper.makeQueryString(builder.parameters);
        }
        return url;
    }

    public Map<String, String> getHeaders() {
        // Returns a copy, so a caller editing the map does not change what execute sends.
        return new HashMap<>(builder.headers);
    }

    /**
     * @param listener may be null.
     */
    public void execute(Context context, final RequestListener<T> listener) {
        // This check runs before any progress is taken, so the release inside deliver does nothing
        // on this path.
        if (checkNetworkConnected && !NetworkUtils.isConnected(context)) {
            Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
            deliver(listener, false, null, new NoConnectionError());
            return;
        }
        HttpContent content = new HttpContent(getUrl(),
                builder.method == com.android.volley.Request.Method.POST ? HttpMethod.POST : HttpMethod.GET);
        for (Map.Entry<String, String> header : builder.headers.entrySet()) {
            content.addHeader(header.getKey(), header.getValue());
        }
        if (builder.method == com.android.volley.Request.Method.POST) {
            // Without parts, the parameters become a UTF-8 form body. With parts, each parameter
            // becomes a string part placed ahead of the given parts.
            if (builder.parts.isEmpty()) {
                content.setBody(RequestHelper.makeQueryString(builder.parameters).getBytes(Charset.forName("UTF-8")));
            } else {
                for (Map.Entry<String, String> parameter : builder.parameters.entrySet()) {
                    content.addPart(new StringPart(parameter.getKey(), parameter.getValue()));
                }
                for (AbstractPart part : builder.parts) {
                    content.addPart(part);
                }
            }
        }
        volleyRequest = new VolleyerRequest<>(content, builder.responseClass, builder.responseParser,
                new com.android.volley.Response.Listener<T>() {
                    @Override
                    public void onResponse(T response) {
                        // A 2xx answer that parses but carries an error field is still reported as
                        // a failure, with a null VolleyError.
                        deliver(listener, response.getError() == null, response, null);
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Non-2xx answers land here, and their body is parsed the same way so a
                        // server error object still reaches the listener. The VolleyError is
                        // passed only when no error object was read; a timeout, for example, gives
                        // a null response and a set error.
                        T response = readErrorBody(error);
                        deliver(listener, false, response,
                                response != null && response.getError() != null ? null : error);
                    }
                });
        // Zero retries with a multiplier of 1 means one attempt bounded by timeoutMs, so a POST is
        // never resent.
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(builder.timeoutMs, 0, 1.0F));
        // Bypasses Volley's response cache, so every call reaches the server.
        volleyRequest.setShouldCache(false);
        if (showProgress) {
            // This instance's default string serves as the tag that ties this acquire to its
            // release.
            progressTag = toString();
            ProgressDialogHelper.acquire(progressTag);
        }
        // Volley delivers the listener callbacks on the main thread.
        VolleyQueue.getInstance(context).getRequestQueue().add(volleyRequest);
    }

    /**
     * Nothing is delivered after a cancel. A request never executed is left as it is.
     */
    public void cancel() {
        if (volleyRequest != null) {
            // Volley drops delivery for a cancelled request, so deliver never runs and the
            // progress is released below instead.
            volleyRequest.cancel();
        }
        releaseProgress();
    }

    private T readErrorBody(VolleyError error) {
        // With no body to read, as after a timeout or lost connection, no response object is
        // produced.
        if (error.networkResponse == null || error.networkResponse.data == null) {
            return null;
        }
        com.android.volley.Response<T> parsed =
                builder.responseParser.parseNetworkResponse(error.networkResponse, builder.responseClass);
        // A body the parser cannot read yields null, leaving the VolleyError to be delivered.
        return parsed.isSuccess() ? parsed.result : null;
    }

    private void deliver(RequestListener<T> listener, boolean success, T response, VolleyError error) {
        // Release comes first, so the progress ends even if a listener throws.
        releaseProgress();
        if (listener != null) {
            if (success) {
                listener.onSuccess(response);
            } else {
                listener.onFailure(response, error);
            }
            // Runs after either branch, with the same arguments.
            listener.onFinally(response, error);
        }
    }

    private void releaseProgress() {
        if (progressTag != null) {
            ProgressDialogHelper.release(progressTag);
            progressTag = null;
        }
    }
}
