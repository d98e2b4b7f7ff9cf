package com.elbelor.sdk;

import static com.elbelor.sdk.ElbeLorRun.awaitEvent;
import static com.elbelor.sdk.ElbeLorRun.awaitRequests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A web page in the game talks to ElbeLor through vpbridge:// links. */
@RunWith(RobolectricTestRunner.class)
public class HybridBridgeTest {
    private UnityPlayerActivity activity;
    private WebView webView;
    private HybridBridge bridge;

    @Before
    public void setUp() throws Exception {
        ElbeLorRun.reset();
        activity = ElbeLorRun.launch().get();
        awaitEvent("install");
        webView = new WebView(activity);
        bridge = new HybridBridge(activity, webView);
        webView.setWebViewClient(bridge.getWebViewClient());
    }

    private boolean click(String url) {
        boolean taken = bridge.shouldOverrideUrlLoading(url);
        // Idling lets work the bridge posted finish before the test checks its effects.
        ElbeLorRun.idle();
        return taken;
    }

    @Test
    public void tracksEventsPurchasesAsksAndUserInfo() throws Exception {
        assertTrue(click("vpbridge://requestToSetUserInfo?key=userId&val=web-user"));
        // User info set from the page is stored in the same place the static setters use, so later
        // events carry it.
        assertEquals("web-user", ElbeLor.getUserInfo().get("userId"));

        // The p parameter carries a whole query string of event fields; it is URL-encoded so that
        // its own & and = stay inside p.
        click("vpbridge://requestToTrack?p=" + Uri.encode("eventCategory=quest&eventName=done&eventLabel=q1&eventValue=2"));
        JSONObject event = awaitEvent("u_done");
        assertEquals("quest", event.getString("eventCategory"));
        assertEquals("web-user", event.getString("userInfo_userId"));

        // A revenueAmount among the fields makes this a purchase, sent with its orderId and
        // productId.
        click("vpbridge://requestToTrack?p=" + Uri.encode("eventName=coins&revenueAmount=0.99&currency=EUR&orderId=O-5&productId=coin_5"));
        JSONObject purchase = awaitEvent("u_coins");
        assertEquals("O-5", purchase.getString("orderId"));
        assertEquals("coin_5", purchase.getString("productId"));

        click("vpbridge://requestToTrackAsk?ask=a77");
        assertEquals("a77", awaitEvent("campaign").getString("ask"));
    }

    @Test
    public void initAnswersThePageWithTheEventFields() throws Exception {
        click("vpbridge://requestToInit");
        String js = shadowOf(webView).getLastLoadedUrl();
        // Init answers by loading a javascript: URL that calls the page's _initDoneFromBridge with
        // a JSON object of event fields, the client id among them.
        assertTrue(js, js.startsWith("javascript:window.VP._initDoneFromBridge({"));
        assertTrue(js, js.contains("\"clientId\":\"" + UnityPlayerActivity.ELBELOR_CLIENT_ID + "\""));
    }

    @Test
    public void opensTheUrlOrElseTheAlternative() {
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/app"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, browser);

        click("vpbridge://requestToOpenUrl?url=" + Uri.encode("game://level/3") + "&altUrl=" + Uri.encode("https://store.example/app"));
        assertEquals(Uri.parse("https://store.example/app"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void aMalformedCommandIsReportedAndLeftToTheWebView() {
        // A vpbridge URL with spaces and a plain https URL both return false, so the WebView loads
        // them itself; the malformed command also produces an error report.
        assertFalse(click("vpbridge://request to track"));
        assertFalse(click("https://example.com/page"));
        awaitRequests("/v2/error", 1);
    }
}
