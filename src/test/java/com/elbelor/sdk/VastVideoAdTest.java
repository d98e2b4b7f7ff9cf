/*
 * Runs VAST video and banner ads end to end under Robolectric. Each test starts a session with
 * AdTestSupport.start, then either has the test server serve an ad or parses VAST XML directly
 * through Impression.parseImpression. It loads the result into a VPAdView and drives the main
 * looper. ShadowMediaPlayer is told each media URL's length so the PlayerView plays it through, or
 * is given an exception so it fails. Outcomes are read from the shared video list filled by
 * videoListener, from started intents, and from the tracking paths the server recorded. Settings
 * changed on the shared ElbeLor instance are reset in finally blocks.
 */
package com.elbelor.sdk;

import static com.elbelor.sdk.AdTestSupport.ads;
import static com.elbelor.sdk.AdTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elbelor.sdk.ad.Ad;
import com.elbelor.sdk.ad.Impression;
import com.elbelor.sdk.ad.vast.VastAd;
import com.elbelor.sdk.ui.view.MraidView;
import com.elbelor.sdk.ui.view.PlayerView;
import com.elbelor.sdk.util.ActivityMetadataManager;
import com.elbelor.standin.ElbeLorAdServer;
import com.elbelor.standin.ElbeLorServer;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A VAST ad shown by VPAdView with PlayerView; its tracking, click-through and callbacks. */
@RunWith(RobolectricTestRunner.class)
public class VastVideoAdTest {
    /** Ends the session (its ping timer with it) and leaves no event unsent, as the app would close. */
    @After
    public void tearDown() throws Exception {
        AdTestSupport.close();
    }

    /**
     * Synchronized, so entries appended by listener callbacks and reads made while polling don't
     * race, whatever thread each runs on. Tests compare its toString, for example "[canceled
     * broken 0]".
     */
    private final List<String> video = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Installed either globally through ElbeLor or on a single view. Each callback appends one
     * entry holding the placement and, for completion and cancel, the extra argument; onAborted
     * keeps only the placement.
     */
    private final VideoAdListener videoListener = new VideoAdListener() {
        @Override
        public void onCompletedWatching(String placement, String rewardName) {
            video.add("completed " + placement + " " + rewardName);
        }

        @Override
        public void onAborted(String placement, int skipAfter, int elapsedTime) {
            video.add("aborted " + placement);
        }

        @Override
        public void onCanceled(String placement, Activity activityContext, int reason) {
            video.add("canceled " + placement + " " + reason);
        }
    };

    /** requestAd for a VAST placement served by the stand-in; the prepared ad. */
    private static Ad requestVast(Activity activity, String placement) throws Exception {
        // The result is cast to AdContainer so that popAd can hand out the ad prepared for this
        // request.
        AdContainer prepared = (AdContainer) AdTestSupport.request(activity, placement, AdDimension.MEDIUM_RECTANGLE);
        // The player in this test stands for Android's: it "plays" the served media for its length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url() + "/vast/media/" + placement + ".wav"),
                new ShadowMediaPlayer.MediaInfo(ElbeLorAdServer.VAST_SECONDS * 1000, 0));
        // The media length is registered before the ad is returned, so it exists by the time show
        // makes the player open that URL.
        return prepared.popAd();
    }

    /** Loads ad in a VPAdView on activity; the surface of its player comes up. */
    private static PlayerView show(Activity activity, VPAdView view, Ad ad) {
        // A window without hardware acceleration: the player draws on a SurfaceView.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Both -1 values are MATCH_PARENT, so the ad view fills the activity.
        activity.setContentView(view, new ViewGroup.LayoutParams(-1, -1));
        view.load(ad, null, null);
        // Idling runs the tasks posted by load, so the PlayerView and its SurfaceView exist before
        // the searches below.
        shadowOf(Looper.getMainLooper()).idle();
        PlayerView player = find(view, PlayerView.class);
        SurfaceView surface = find(player, SurfaceView.class);
        // Robolectric's fake holder doesn't create a surface by itself, so each callback the
        // player registered is told surfaceCreated by hand.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        return player;
    }

    /**
     * Same search with no text filter: the first view of the type, depth first.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, null);
    }

    /** The first view of type (with text, when given) in view's tree. */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // The text check casts to TextView, so a text may only be given with a TextView type. The
        // tree is searched in pre-order and the first match wins.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        // The loop condition also checks for ViewGroup, so a leaf that didn't match falls through
        // to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Plays on (in the test's clock) until condition holds. */
    private static void playUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is 30 seconds of wall-clock time. Each round moves the looper clock on 100
        // ms and sleeps 20 ms of real time, so work on other threads can progress too.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Tracking events the stand-in received for placement, sorted, once all of expected arrived. */
    private static List<String> tracked(final String placement, final List<String> expected) throws Exception {
        final List<String> events = new ArrayList<>();
        AdTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list is rebuilt on each poll so earlier polls leave no duplicates. The last
                // path segment is kept, so "/vast/track/preroll/start" gives "start".
                events.clear();
                for (ElbeLorServer.Received received : server.received()) {
                    if (received.path.startsWith("/vast/track/" + placement + "/")) {
                        events.add(received.path.substring(received.path.lastIndexOf('/') + 1));
                    }
                }
                // containsAll only checks presence, so extra or repeated events stay in the
                // result. Callers that compare with assertEquals catch those.
                return events.containsAll(expected);
            }
        });
        // Sorted, so it can be compared with expected lists written in alphabetical order.
        Collections.sort(events);
        return events;
    }

    @Test
    public void wrappedVastPlaysWithTrackingAndTheAppsPlayerLook() throws Exception {
        Activity activity = AdTestSupport.start();
        ads.vast("preroll", true);
        ElbeLor elbeLor = ElbeLor.getInstance();
        // The exact instance is later checked with assertSame on the launch button.
        Drawable go = new ColorDrawable(0xFF00FF00);
        elbeLor.setVideoPlayerColor(VideoPlayerColor.VendorTitle, 0xFFFFEB3B);
        // With the unit set to pixels, the size of 30 comes back unchanged from getTextSize, which
        // reports pixels.
        elbeLor.setVideoPlayerDimension(VideoPlayerDimension.TitleTextUnit, TypedValue.COMPLEX_UNIT_PX);
        elbeLor.setVideoPlayerDimension(VideoPlayerDimension.TitleTextSize, 30);
        elbeLor.setVideoPlayerDimension(VideoPlayerDimension.LaunchButtonMargin, 7);
        elbeLor.setVideoPlayerDrawable(VideoPlayerDrawable.Go, go);
        elbeLor.setVideoPlayerLayout(0x1113);
        elbeLor.setVideoAdListener(videoListener);
        try {
            Ad ad = requestVast(activity, "preroll");
            PlayerView player = show(activity, new VPAdView(activity), ad);

            // Found by the title text the served ad carries, so this also checks that the title
            // came through the wrapper.
            TextView title = find(player, TextView.class, "Video preroll");
            assertEquals(0xFFFFEB3B, title.getCurrentTextColor());
            assertEquals(30f, title.getTextSize(), 0.01f);
            assertEquals(Gravity.CENTER_HORIZONTAL, title.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
            ImageButton launch = find((View) title.getParent(), ImageButton.class);
            assertSame(go, launch.getDrawable());
            // The LaunchButtonMargin of 7 is expected as the button's top padding.
            assertEquals(7, launch.getPaddingTop());

            // Waits for the first listener callback; with the media length registered, the player
            // runs to completion.
            playUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !video.isEmpty();
                }
            });
            assertEquals("[completed preroll [0, 0]]", video.toString());

            // Clicking the title, not the launch button, is what opens the landing URL here.
            title.performClick();
            Intent landing = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, landing.getAction());
            assertEquals(server.url() + "/landing/preroll", landing.getDataString());

            // Each once, the wrapper's impression too.
            List<String> expected = Arrays.asList("click", "complete", "creativeView", "firstQuartile", "impression", "midpoint",
                    "start", "thirdQuartile", "wrapperImpression");
            // Exact equality means each event, including the wrapper's impression, arrived exactly
            // once.
            assertEquals(expected, tracked("preroll", expected));
        } finally {
            // The shared instance outlives this test, so colour, dimensions, drawable, layout and
            // listener are all reset even if an assertion fails.
            elbeLor.setVideoPlayerColorResource(VideoPlayerColor.VendorTitle, 0);
            for (VideoPlayerDimension dimension : VideoPlayerDimension.values()) {
                elbeLor.setVideoPlayerDimension(dimension, null);
            }
            elbeLor.setVideoPlayerDrawable(VideoPlayerDrawable.Go, null);
            elbeLor.setVideoPlayerLayout(4369);
            elbeLor.setVideoAdListener(null);
        }
    }

    @Test
    public void wrapperWhoseTagUriAnswersNothingFails() throws Exception {
        AdTestSupport.start();
        // A root without attributes is still recognised as VAST.
        String wrapper = "<VAST><Ad id=\"w\"><Wrapper><AdSystem>x</AdSystem><VASTAdTagURI>" + server.url()
                + "/vast/none</VASTAdTagURI><Creatives/></Wrapper></Ad></VAST>";
        final List<Object> result = new ArrayList<>();
        // The assertions read result straight after this call, so the test relies on the callback
        // having run before parseImpression returns.
        Impression.parseImpression("outro", wrapper, AdDimension.MEDIUM_RECTANGLE, new Impression.CompletionListener() {
            @Override
            public void OnCompletion(Impression imp, Throwable e) {
                result.add(imp);
                // The message is taken from the cause of the error, not from the error itself.
                result.add(e.getCause().getMessage());
            }
        });
        assertEquals(Arrays.asList(null, "VASTAdTagURI has empty response."), result);
        // The wrapper's tag URI is fetched exactly once, with no retry.
        assertEquals(1, server.received("/vast/none").size());
    }

    @Test
    public void vastWithoutMediaIsNeitherShownNorCounted() throws Exception {
        Activity activity = AdTestSupport.start();
        // An empty event name gives the placement's tracking prefix, and the XML below appends
        // each event name to it.
        String track = ads.trackingUrl("nomedia", "");
        String xml = "<VAST version=\"3.0\"><Ad id=\"v\"><InLine><AdSystem>x</AdSystem><Impression>" + track + "impression</Impression>"
                + "<Creatives><Creative><Linear><Duration>00:00:02</Duration><TrackingEvents><Tracking event=\"creativeView\">"
                + track + "creativeView</Tracking></TrackingEvents><MediaFiles/></Linear></Creative></Creatives></InLine></Ad></VAST>";
        final List<Impression> parsed = new ArrayList<>();
        Impression.parseImpression("nomedia", xml, AdDimension.MEDIUM_RECTANGLE, new Impression.CompletionListener() {
            @Override
            public void OnCompletion(Impression imp, Throwable e) {
                parsed.add(imp);
            }
        });
        final List<String> shown = new ArrayList<>();
        VPAdView view = new VPAdView(activity);
        activity.setContentView(view);
        // parsed.get(0) relies on the parse callback having already run.
        view.load(new VastAd("nomedia", AdDimension.MEDIUM_RECTANGLE, parsed.get(0).getVast()), null, new VPAdView.Listener() {
            @Override
            public void onLoaded() {
                shown.add("loaded");
            }

            @Override
            public void onClosed() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // The ad never reports loaded, because the XML holds an empty MediaFiles element.
        assertTrue(shown.isEmpty());
        // No log line may come from the VastUtils tag; the message of any such line becomes the
        // failure text.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertTrue(item.msg, !item.tag.equals("VastUtils"));
        }
    }

    @Test
    public void bannerWithoutAVideoOpensItsOwnClickThrough() throws Exception {
        Activity activity = AdTestSupport.start();
        String xml = "<VAST version=\"3.0\"><Ad id=\"b\"><InLine><AdSystem>x</AdSystem><Creatives><Creative><NonLinearAds>"
                + "<NonLinear width=\"300\" height=\"250\"><StaticResource creativeType=\"image/bmp\">" + server.url()
                + "/ad/image/b.bmp</StaticResource><NonLinearClickThrough>" + server.url() + "/landing/banner</NonLinearClickThrough>"
                + "<NonLinearClickTracking>" + ads.trackingUrl("banner", "click") + "</NonLinearClickTracking></NonLinear>"
                + "</NonLinearAds></Creative></Creatives></InLine></Ad></VAST>";
        final List<Impression> parsed = new ArrayList<>();
        Impression.parseImpression("banner", xml, AdDimension.MEDIUM_RECTANGLE, new Impression.CompletionListener() {
            @Override
            public void OnCompletion(Impression imp, Throwable e) {
                parsed.add(imp);
            }
        });
        // Loaded before the view's first layout: the banner is built once the view has a size.
        MraidView banner = AdTestSupport.show(activity, new VPAdView(activity),
                new VastAd("banner", AdDimension.MEDIUM_RECTANGLE, parsed.get(0).getVast()), null, null);

        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point (10, 10), with the up's event time 50 ms later, form
        // a tap on the banner.
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(server.url() + "/landing/banner", landing.getDataString());
        // The single click comes from the NonLinearClickTracking URL.
        assertEquals(Arrays.asList("click"), tracked("banner", Arrays.asList("click")));
    }

    @Test
    public void pauseAndResumeAreTrackedAndAMediaErrorCancels() throws Exception {
        Activity activity = AdTestSupport.start();
        ads.vast("midroll", false);
        ads.vast("broken", false);
        VPAdView view = new VPAdView(activity);
        view.setVideoAdListener(videoListener);
        // The test waits until the player reports playing, so the pause and resume below act on a
        // running video.
        final PlayerView player = show(activity, view, requestVast(activity, "midroll"));
        playUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.isPlaying();
            }
        });
        view.onPause();
        view.onResume();
        // The events are only waited for here, not compared, so other events may arrive as well.
        tracked("midroll", Arrays.asList("creativeView", "impression", "start", "pause", "resume"));

        Ad broken = requestVast(activity, "broken");
        // Added after requestVast registered this URL's media info; the test expects opening it to
        // fail.
        ShadowMediaPlayer.addException(DataSource.toDataSource(server.url() + "/vast/media/broken.wav"), new IOException("unreadable"));
        // A separate activity gives the broken ad its own window and content view.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        VPAdView brokenView = new VPAdView(other);
        brokenView.setVideoAdListener(videoListener);
        show(other, brokenView, broken);
        // The exact list shows the midroll ad reported nothing, and the broken ad was canceled
        // with reason 0.
        assertEquals("[canceled broken 0]", video.toString());
        List<String> expected = Arrays.asList("creativeView", "error", "impression");
        assertEquals(expected, tracked("broken", expected));
        // The error ping carries code=0 in its query.
        assertEquals("code=0", server.received("/vast/track/broken/error").get(0).query);
    }

    @Test
    public void playableVideoOpensOnlyForAValidContent() throws Exception {
        Activity activity = AdTestSupport.start();
        ads.htmlAd("video_reward", "401", "<html><body>Watch and win</body></html>");
        ElbeLor.getInstance().setVideoAdListener(videoListener);
        try {
            Ad ad = new Ad("video_reward", AdDimension.MEDIUM_RECTANGLE);
            ad.setTemplate("<html><body>Watch</body></html>");
            // The template is set and caching is marked done, so the ad is built without the
            // server.
            ad.setCachingAssetDone();
            MraidView mraid = AdTestSupport.show(activity, new VPAdView(activity), ad, null, null);
            // The contentSeq value is appended per call; the server was given content "401" above.
            String command = "openVideo?videoUrl=" + Uri.encode(server.url() + "/vast/media/x.wav") + "&rewardName=gem&rewardAmount=3&contentSeq=";

            // An unknown sequence, 999, gives a cancel with CANCEL_REASON_INVALID_AD, and no
            // activity is started.
            AdTestSupport.mraid(mraid, command + "999");
            AdTestSupport.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !video.isEmpty();
                }
            });
            assertEquals("[canceled video_reward " + VideoAdListener.CANCEL_REASON_INVALID_AD + "]", video.toString());

            // With the sequence the server knows, the video activity is started instead.
            AdTestSupport.mraid(mraid, command + "401");
            Intent started = AdTestSupport.waitForStart(activity);
            assertEquals(VPVideoActivity.class.getName(), started.getComponent().getClassName());
            // The video settings travel through ActivityMetadataManager, under the index stored in
            // the intent's "metadataIndex" extra; -1 stands for a missing extra.
            VideoInterstitialInfo info = (VideoInterstitialInfo) ActivityMetadataManager.popMetadata(
                    VPVideoActivity.class, started.getIntExtra("metadataIndex", -1));
            assertEquals("gem", info.rewardName);
            assertEquals(3, info.rewardAmount);
            assertEquals("401", info.contentSeq);
        } finally {
            ElbeLor.getInstance().setVideoAdListener(null);
        }
    }
}
