/*
 * Lets JavaScript in a WebView call into the SDK by navigating to URLs with the "vpbridge" scheme.
 * The URI host names the command and the query string carries its arguments. The WebViewClient
 * returned by getWebViewClient sends each navigation through shouldOverrideUrlLoading, which
 * parses the URI and passes the host and query to handleCommands. Each request method then posts
 * its work to the activity's UI thread, wrapped in SafeRunnable. The init command answers by
 * calling window.VP._initDoneFromBridge in the same WebView, and both the activity and the WebView
 * are held weakly, so either may be gone when a command runs.
 */
package com.elbelor.sdk;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elbelor.sdk.event.EventModel;
import com.elbelor.sdk.util.QueryParamMap;
import com.elbelor.sdk.util.UrlUtils;
import com.elbelor.sdk.util.VPLog;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;

public final class HybridBridge {


    private static final String BRIDGE_SCHEME = "vpbridge";
    private static final String TAG = HybridBridge.class.getSimpleName();
    /**
     * Held weakly so the bridge does not keep the activity alive; once it is cleared,
     * runOnUiThread runs work on the calling thread and openUrls is handed null.
     */
    private final WeakReference<Activity> activityRef;
    private final WeakReference<WebView> webViewRef;


    public HybridBridge(Activity activity, WebView webView) {
        this.activityRef = new WeakReference<>(activity);
        this.webViewRef = new WeakReference<>(webView);
    }

    /**
     * Dispatches on the URI host; an unknown or null host matches no branch and is dropped. For
     * requestToTrack the "p" argument carries a whole nested query string, which requestToTrack
     * parses a second time.
     */
    private void handleCommands(final String command, final QueryParamMap params) {
        if ("requestToInit".equals(command)) {
            requestToInit();
            return;
        }
        if ("requestToTrack".equals(command)) {
            requestToTrack(params.get("p"));
            return;
        }
        if ("requestToTrackAsk".equals(command)) {
            requestToTrackAsk(params.get("ask"));
            return;
        }
        if ("requestToSetUserInfo".equals(command)) {
            requestToSetUserInfo(params.get("key"), params.get("val"));
            return;
        }
        // Unlike the other commands this is not posted to the UI thread; it runs on whichever
        // thread delivered the navigation.
        if ("requestToOpenUrl".equals(command)) {
            final String url = params.get("url");
            final String altUrl = params.get("altUrl");
            UrlUtils.openUrls(activityRef.get(), url, altUrl);
        }
    }

    private void requestToInit() {
        runOnUiThread(new SafeRunnable(){
            @Override
            protected void runInternal() {
                VPLog.v(TAG, "requestToInit");
                try {
                    // Serialises a copy of the current user info as event metadata and passes that
                    // JSON object as the callback's argument; on JSONException only a stack trace
                    // is printed and the page never receives the callback.
                    UserInfo userInfo = UserInfo.copy(ElbeLor.getUserInfo());
                    String jsonEventMetaData = new EventModel().toJsonEvent(userInfo).toString();
                    runJavaScript(String.format("window.VP._initDoneFromBridge(%s)", jsonEventMetaData));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void requestToSetUserInfo(final String key, final String val) {
        runOnUiThread(new SafeRunnable() {
            @Override
            protected void runInternal() {
                VPLog.v(TAG, "requestToSetUserInfo : " + key + ", " + val);
                // A null key makes the string switch throw NullPointerException, which
                // SafeRunnable catches and reports; keys not listed here are ignored.
                switch (key) {
                    case "userId":
                        ElbeLor.setUserId(val);
                        break;
                    case "level":
                        // A value that is not an integer, such as "abc" or a missing value, raises
                        // NumberFormatException and leaves the stored level unchanged; friends
                        // below behaves the same way.
                        try {
                            ElbeLor.setUserLevel(Integer.valueOf(val));
                        } catch (NumberFormatException ignored) {
                        }
                        break;
                    case "friends":
                        try {
                            ElbeLor.setUserFriends(Integer.valueOf(val));
                        } catch (NumberFormatException ignored) {
                        }
                        break;
                    case "gender":
                        ElbeLor.setUserGender(val);
                        break;
                    case "birth":
                        ElbeLor.setUserBirth(val);
                        break;
                    case "accountType":
                        ElbeLor.setUserAccountType(val);
                        break;
                    case "serverId":
                        ElbeLor.setUserServerId(val);
                        break;
                }
            }
        });
    }

    private void requestToTrack(final String queryString) {
        runOnUiThread(new SafeRunnable() {
            @Override
            protected void runInternal() {
                VPLog.v(TAG, "requestToTrack : " + queryString);
                final QueryParamMap params = new QueryParamMap(queryString);
                String eventCategory = params.get("eventCategory");
                String eventName = params.get("eventName");
                String eventLabel = params.get("eventLabel");
                // The presence of revenueAmount selects purchase tracking with currency, orderId
                // and productId; otherwise a plain event is tracked with eventValue.
                if (params.containsKey("revenueAmount")) {
                    final float purchaseRevenue = params.getFloat("revenueAmount");
                    final String purchaseCurrency = params.get("currency");
                    final String purchaseTransactionId = params.get("orderId");
                    final String purchaseItem = params.get("productId");
                    ElbeLor.getInstance().trackPurchaseEvent(eventCategory, eventName, eventLabel, purchaseRevenue, purchaseCurrency, purchaseTransactionId, purchaseItem, null, null);
                } else {
                    final float eventValue = params.getFloat("eventValue");
                    ElbeLor.getInstance().trackEvent(eventCategory, eventName, eventLabel, eventValue);
                }
            }
        });
    }

    private void requestToTrackAsk(final String ask) {
        runOnUiThread(new SafeRunnable() {
            @Override
            protected void runInternal() {
                VPLog.v(TAG, "requestToTrackAsk : " + ask);
                ElbeLor.getInstance().getCore().trackCampaign(ask);
            }
        });
    }

    private void runJavaScript(final String script) {
        final WebView webView = webViewRef.get();
        if (webView == null) {
            VPLog.v(TAG, "runJavaScript : webView is missing");
        } else {
            VPLog.v(TAG, "runJavaScript : " + script);
            // The script is run by loading a javascript: URL, which the WebView evaluates in the
            // current page.
            webView.loadUrl(String.format("javascript:%s", script));
        }
    }

    /**
     * runJavaScript touches the WebView, so work is posted to the UI thread; with no activity the
     * runnable executes synchronously on the caller's thread.
     */
    private void runOnUiThread(final Runnable r) {
        final Activity activity = activityRef.get();
        if (activity == null) {
            VPLog.v(TAG, "activity is null. so executing action right away...");
            r.run();
        } else {
            activity.runOnUiThread(r);
        }
    }


    public WebViewClient getWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Bridge URLs are consumed here; every other URL falls back to the default
                // WebViewClient decision.
                return HybridBridge.this.shouldOverrideUrlLoading(url) || super.shouldOverrideUrlLoading(webView, url);
            }
        };
    }

    /**
     * Returns true only for vpbridge URIs, after dispatching the command. Other schemes return
     * false so the WebView loads them normally. A malformed URL is reported and also returns
     * false. The raw query is used so that percent-escapes reach QueryParamMap as they stand.
     */
    public boolean shouldOverrideUrlLoading(String url) {
        try {
            final URI uri = new URI(url);
            final String scheme = uri.getScheme();
            if (BRIDGE_SCHEME.equals(scheme)) {
                final String host = uri.getHost();
                final String query = uri.getRawQuery();
                handleCommands(host, new QueryParamMap(query));

                return true;
            }
        } catch (URISyntaxException e) {
            VPLog.v(TAG, "URISyntaxException");
            VPExceptionHandler.report(e);
        }
        return false;
    }


}
