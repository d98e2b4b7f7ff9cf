/*
 * Makes a loaded page ready for its ad script by pushing a fixed series of bridge events into it
 * through javascript: URLs after every page load. The series is: state "loading", then placement
 * and size properties, then the feature flags, then state "default", and finally a ready event
 * sent 100 ms later. The WebView and Context are held only through weak references. A call does
 * nothing if the WebView has been collected or the Activity is finishing.
 */
package com.elbelor.sdk;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elbelor.sdk.system.ScreenInfo;
import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.VPLog;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class VPWebViewClient extends WebViewClient {

    public VPWebViewClient(WebView webView, Context context) {
        webViewRef = new WeakReference<>(webView);
        contextRef = new WeakReference<>(context);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        VPLog.v(TAG, "onPageFinished");

        // The change events run right away in this order, while the ready event is posted with a
        // delay, so the page gets it after all four change events.
        fireChangedEventState("loading");
        fireChangedEventWithDefaultProps();
        fireChangedEventWithSupports();
        fireChangedEventState("default");
        fireReadyEvent();
    }

    /**
     * The runnable runs at once on the calling thread instead of being posted, so the caller picks
     * the thread.
     */
    public void callJavascript(final String js) {
        VPLog.v(TAG, "javascript:" + js);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Context ctx = contextRef.get();
                // Only a finishing Activity stops the call; a Context that is not an Activity
                // never does.
                if (ctx instanceof Activity && SdkUtils.isActivityFinishing((Activity)ctx)) {
                    return;
                }

                try {
                    final WebView webView = webViewRef.get();
                    if (webView != null) {
                        webView.loadUrl(String.format("javascript:%s", js));
                    }
                } catch (Exception e) {
                    VPExceptionHandler.report(e);
                }
            }
        };

        runnable.run();
    }
    
    
    // helper
    private void callJavascript(final String js, long delayed) {
        VPLog.v(TAG, "javascript:" + js);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Context ctx = contextRef.get();
                if (ctx instanceof Activity && SdkUtils.isActivityFinishing((Activity)ctx)) {
                    return;
                }

                try {
                    final WebView webView = webViewRef.get();
                    if (webView != null) {
                        webView.loadUrl(String.format("javascript:%s", js));
                    }
                } catch (Exception e) {
                    VPExceptionHandler.report(e);
                }
            }
        };
        
        // If the WebView is already gone, nothing is posted. run() checks the reference again
        // because it can clear during the delay.
        final WebView webView = webViewRef.get();
        if (webView != null) {
            webView.postDelayed(runnable, delayed);
        }
    }

    private void fireReadyEvent() {
        // The "window.mraidbridge &&" guard makes this a no-op on pages that define no bridge.
        callJavascript("window.mraidbridge && window.mraidbridge.fireReadyEvent()", 100L);
    }

    public void fireChangedEventState(String state) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("state", state);
        } catch (JSONException e) {
            VPExceptionHandler.report(e);
            return;
        }

        fireChangedEvent(properties);
    }

    private void fireChangedEventWithDefaultProps() {
        JSONObject properties = new JSONObject();
        try {
            // maxSize comes from the screen size and screenSize from the display size. If building
            // the JSON fails, no event is sent.
            properties.put("placementType", "interstitial")
                    .put("viewable", true)
                    .put("maxSize", ScreenInfo.toJsonObjectDipWithSize(ScreenInfo.getScreenSize(contextRef.get())))
                    .put("screenSize", ScreenInfo.toJsonObjectDipWithSize(ScreenInfo.getDisplaySize(contextRef.get())));
        } catch (JSONException e) {
            VPExceptionHandler.report(e);
            return;
        }

        fireChangedEvent(properties);
    }

    private void fireChangedEventWithSupports() {
        JSONObject event = new JSONObject();
        try {
            JSONObject properties = new JSONObject();
            properties.put("sms", false)
                    .put("calendar", false)
                    .put("storePicture", false)
                    .put("inlineVideo", true)
                    .put("blockCampaign", true)
                    .put("floatVideo",true);

            // Unlike the other events, the flags are nested under "supports", giving
            // fireChangeEvent({"supports":{"sms":false,...}}).
            event.put("supports", properties);
        } catch (JSONException e) {
            VPExceptionHandler.report(e);
            return;
        }

        fireChangedEvent(event);
    }

    private void fireChangedEvent(JSONObject properties) {
        // For example, state "loading" becomes window.mraidbridge &&
        // window.mraidbridge.fireChangeEvent({"state":"loading"}).
        callJavascript(String.format("window.mraidbridge && window.mraidbridge.fireChangeEvent(%s)", properties.toString()));
    }
    
    private final WeakReference<WebView> webViewRef;
    private final WeakReference<Context> contextRef;

    private static final String TAG = VPWebViewClient.class.getSimpleName();
}
