/*
 * Robolectric tests of banner ads through the launched app. A placement registered on the test
 * server is requested, its HTML is shown by the MraidView inside a VPAdView, and an MRAID open
 * command must reach the event listener and the server; an unregistered placement ends in
 * adNotFound.
 */
package com.elbelor.sdk;

import static com.elbelor.sdk.AdTestSupport.ads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elbelor.sdk.ad.Ad;
import com.elbelor.sdk.ui.view.MraidView;
import com.elbelor.standin.ElbeLorServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** requestAd, then VPAdView shows the creative and its MRAID commands reach the app. */
@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {
    /** Ends the session (its ping timer with it) and leaves no event unsent, as the app would close. */
    @After
    public void tearDown() throws Exception {
        AdTestSupport.close();
    }

    @Test
    public void requestedBannerShowsItsCreative() throws Exception {
        Activity activity = AdTestSupport.start();
        // The ${img} placeholder should be replaced by the asset's local file URL, as the asserts
        // below check.
        ads.htmlAd("main_banner", "301", "<html><body><img src=\"${img}\"></body></html>");

        // request waits for the AdListener's answer; the cast fails if the answer was adNotFound.
        Ad ad = ((AdContainer) AdTestSupport.request(activity, "main_banner", AdDimension.BANNER)).popAd();

        final List<String> shown = new ArrayList<>();
        VPAdView view = new VPAdView(activity);
        final List<Intent> events = new ArrayList<>();
        view.setEventResultListener(new VPAdView.OnEventResultListener() {
            @Override
            public void onEventResult(int resultCode, Intent data) {
                // The result code is stored as an extra, so each recorded Intent carries code, url
                // and location together.
                events.add(data.putExtra("code", resultCode));
            }
        });
        MraidView mraid = AdTestSupport.show(activity, view, ad, null, new VPAdView.Listener() {
            @Override
            public void onLoaded() {
                shown.add("loaded");
            }

            @Override
            public void onClosed() {
            }
        });
        String html = shadowOf(mraid).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<img src=\"" + ad.getAssetList().get(0).getSrc() + "\">"));
        assertTrue(ad.getAssetList().get(0).getSrc().startsWith("file:"));

        // The url is percent-encoded here and must reach the event decoded; ask names the campaign
        // ask to send.
        AdTestSupport.mraid(mraid, "open?url=http%3A%2F%2Fshop.example%2Fitem&ask=open-301");
        // Exactly one load callback by this point.
        assertEquals("[loaded]", shown.toString());
        assertEquals(200030304, events.get(0).getIntExtra("code", 0));
        assertEquals("http://shop.example/item", events.get(0).getStringExtra("url"));
        assertEquals("main_banner", events.get(0).getStringExtra("location"));
        // The click's ask goes out as a campaign event.
        AdTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Sending is asynchronous, so the server's event posts are polled until a body
                // carries the ask.
                for (ElbeLorServer.Received received : AdTestSupport.server.received("/v2/event")) {
                    if (received.body.contains("open-301")) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void unknownPlacementIsNotFound() throws Exception {
        Activity activity = AdTestSupport.start();
        // no_banner is never registered, so the server has no ad to fill it.
        assertEquals("adNotFound", AdTestSupport.request(activity, "no_banner", AdDimension.BANNER));
    }
}
