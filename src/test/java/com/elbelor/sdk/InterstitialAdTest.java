/*
 * Tests for interstitial ads opened through the ElbeLor singleton. AdTestSupport serves the ad
 * responses and records listener callbacks in calls. cacheInterstitial fetches a placement's ad
 * and its image assets and reports through the listener; openInterstitial then starts the matching
 * activity with the ad in its intent, which uses up the cached ad. When there is no ad of its own,
 * a passback list of ad networks is tried in order until all fail. A back press on the game asks
 * for the ending interstitial, and the game closes either from that ad's view or when no ad can be
 * opened.
 */
package com.elbelor.sdk;

import static com.elbelor.sdk.AdTestSupport.ads;
import static com.elbelor.sdk.AdTestSupport.calls;
import static com.elbelor.sdk.AdTestSupport.waitForCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcel;

import com.elbelor.sdk.ad.Ad;
import com.elbelor.sdk.ad.AdDisplayOptions;
import com.elbelor.sdk.ui.view.MraidView;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Interstitials cached, checked and opened through ElbeLor, served by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {
    /** Ends the session (its ping timer with it) and leaves no event unsent, as the app would close. */
    @After
    public void tearDown() throws Exception {
        AdTestSupport.close();
    }

    @Test
    public void cachesThenOpensAnInterstitial() throws Exception {
        Activity activity = AdTestSupport.start();
        ads.htmlAd("stage_clear", "101", "<html><body><img src=\"${img}\"></body></html>");
        ElbeLor elbeLor = ElbeLor.getInstance();

        // Caching is asynchronous; the listener callback, not the call's return, marks when the ad
        // is ready.
        elbeLor.cacheInterstitial(activity, "stage_clear");
        waitForCall("onCachedInterstitial stage_clear");
        assertTrue(elbeLor.hasCachedInterstitial("stage_clear"));

        elbeLor.openInterstitial(activity, "stage_clear");
        // The ready callback comes before the interstitial activity is started, so the test then
        // waits for the start itself.
        waitForCall("onReadyToOpenInterstitial stage_clear");
        Intent started = AdTestSupport.waitForStart(activity);
        assertEquals(VPInterstitialActivity.class.getName(), started.getComponent().getClassName());
        Ad ad = AdTestSupport.openedAd(started);
        assertEquals("101", ad.getContentSeq());
        // The image was fetched and the ad now points at the cached file.
        assertTrue(ad.getAssetList().get(0).getSrc().startsWith("file:"));
        // Opening uses up the cached ad, so the placement must be cached again before it can be
        // opened again.
        assertFalse(elbeLor.hasCachedInterstitial("stage_clear"));
    }

    @Test
    public void unknownPlacementFailsToCache() throws Exception {
        Activity activity = AdTestSupport.start();
        ElbeLor.getInstance().cacheInterstitial(activity, "nothing_here");
        waitForCall("onFailedToCacheInterstitial nothing_here");
        assertFalse(ElbeLor.getInstance().hasCachedInterstitial("nothing_here"));
        // The failure must be the only callback; no cached or open callback may follow it.
        assertEquals(1, calls.size());
    }

    @Test
    public void passbackListWalksTheNetworksInOrder() throws Exception {
        Activity activity = AdTestSupport.start();
        ads.passback("level_up", "adx", "ca-app-pub-0000000000000000/1");
        ads.passback("level_up", "facebook", "1234_5678");
        ads.passback("level_up", "adcolony", "app0001/vz0001");

        // Requests to outside hosts are refused, so each network in the list fails to load and
        // passes back to the next; the finally block restores this setting even when the wait
        // fails.
        AdTestSupport.refuseOutsideHosts(true);
        try {
            ElbeLor.getInstance().cacheInterstitial(activity, "level_up");
            waitForCall("onFailedToCacheInterstitial level_up");
        } finally {
            AdTestSupport.refuseOutsideHosts(false);
        }

        // vp had no ad; then each network tried and passed back, in the server's order.
        List<String> order = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only the first appearance of each tag is kept, so the list gives the order in which
            // the three sources first logged, not how often they did.
            if ((item.tag.equals("Ads") || item.tag.equals("Network") || item.tag.equals("AdColonyAdapter")) && !order.contains(item.tag)) {
                order.add(item.tag);
            }
        }
        assertEquals(Arrays.asList("Ads", "Network", "AdColonyAdapter"), order);
        // Only one /mimp request is expected for the whole walk through the list.
        assertEquals(1, AdTestSupport.server.received("/mimp").size());
        // After the last network fails, exactly one failure callback is made, with the reason "No
        // Interstitial".
        assertEquals(Collections.singletonList("onFailedToCacheInterstitial level_up No Interstitial"), calls);
    }

    @Test
    public void endingInterstitialOnBackPressedClosesTheGameFromTheCreative() throws Exception {
        Activity game = AdTestSupport.start();
        ads.htmlAd(ElbeLor.VP_ENDING_INTERSTITIAL, "201", "<html><body>See you</body></html>");

        // The back press does not finish the game at once; it requests the ending interstitial,
        // which opens in its own activity.
        game.onBackPressed();
        Intent started = AdTestSupport.waitForStart(game);
        Ad ad = AdTestSupport.openedAd(started);
        assertEquals(ElbeLor.VP_ENDING_INTERSTITIAL, ad.getPlacement());

        // Behind the activity's signature check: the ad's view asks to close the app.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Full size, as VPInterstitialActivity shows it.
        MraidView view = AdTestSupport.show(host, new VPAdView(host), ad, new AdDisplayOptions.Builder().width(-1).height(-1).build(), null);
        // A parameter may come without a value; an action the game does not know does nothing.
        AdTestSupport.mraid(view, "customAction?action=share&params=silent");
        assertFalse(game.isFinishing());
        // The params value "ending_delay%3D0" decodes to ending_delay=0, and the game is expected
        // to be finishing as soon as the call returns.
        AdTestSupport.mraid(view, "customAction?action=app_close&params=ending_delay%3D0");
        assertTrue(game.isFinishing());
    }

    @Test
    public void endingInterstitialWithoutAdClosesTheGame() throws Exception {
        final Activity game = AdTestSupport.start();
        game.onBackPressed();
        waitForCall("onFailedToOpenInterstitial vp_ending_interstitial");
        // Closing follows the failed open rather than happening inside the back-press call, so the
        // test polls until the game is finishing.
        AdTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return game.isFinishing();
            }
        });
        // The request is over, so the next back press asks again instead of being too soon.
        calls.clear();
        // A second back press after the failed request starts a new request, which fails with the
        // reason "No Interstitial".
        game.onBackPressed();
        waitForCall("onFailedToOpenInterstitial vp_ending_interstitial No Interstitial");
    }

    @Test
    public void nativeInterstitialOpensItsActivityWithTheAdInABundle() throws Exception {
        Activity activity = AdTestSupport.start();
        ads.nativeInterstitial("daily_bonus", "501", "https://store.example/bonus");

        ElbeLor.getInstance().openInterstitial(activity, "daily_bonus");
        Intent started = AdTestSupport.waitForStart(activity);
        // A native interstitial opens its own activity, not the one used for HTML ads.
        assertEquals(VPNativeInterstitialActivity.class.getName(), started.getComponent().getClassName());
        // The ad crosses to the activity as a parcel.
        Parcel parcel = Parcel.obtain();
        // Writing the bundle to a Parcel and reading it back runs the Ad through its Parcelable
        // code, as a cross-process handoff would; the class loader lets getParcelable find the Ad
        // class.
        started.getBundleExtra("bundle").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle bundle = Bundle.CREATOR.createFromParcel(parcel);
        bundle.setClassLoader(Ad.class.getClassLoader());
        Ad ad = bundle.getParcelable(VPNativeInterstitialActivity.PARAM_AD);
        assertEquals("daily_bonus", ad.getPlacement());
        assertEquals("https://store.example/bonus", ad.getNativeInterstitial().getDestinationUrl1());
        assertEquals("Close", ad.getNativeInterstitial().getCloseButtonLabel());
        // The native ad's image id must name the first asset, the one whose file was fetched.
        assertEquals(ad.getNativeInterstitial().getImageAssetId(), ad.getAssetList().get(0).getId());
        // The image the activity will show was fetched and decodes.
        assertEquals(32, BitmapFactory.decodeFile(new File(URI.create(ad.getAssetList().get(0).getSrc())).getPath()).getWidth());
    }
}
