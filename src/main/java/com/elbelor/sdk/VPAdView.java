/*
 * Displays one ad inside a FrameLayout: either a plain ad drawn as HTML in an MraidView (or by the
 * ad's own view representer), or a VAST response walked one creative set at a time. For VAST, a
 * PlayerView plays the linear video, an MraidView shows a non-linear banner, and companion
 * creatives are pushed into other instances of this class registered by size. Sizing goes through
 * tryAutoLayoutIfNeed, which must succeed before any HTML is loaded. A 500 ms timer started on
 * attach drives viewability, impressions, autoplay and pausing. A static registry of weak
 * references maps each context to its views, so the static onPause, onResume and onDestroy reach
 * every view of an activity, and a delayed check after detach destroys them once that activity is
 * finishing.
 */
package com.elbelor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.elbelor.sdk.ad.Ad;
import com.elbelor.sdk.ad.AdDisplayOptions;
import com.elbelor.sdk.ad.Impression;
import com.elbelor.sdk.ad.vast.CompanionAd;
import com.elbelor.sdk.ad.vast.ComplexAd;
import com.elbelor.sdk.ad.vast.Creative;
import com.elbelor.sdk.ad.vast.LinearAd;
import com.elbelor.sdk.ad.vast.NonLinearAd;
import com.elbelor.sdk.ad.vast.Tracking;
import com.elbelor.sdk.ad.vast.Vast;
import com.elbelor.sdk.ad.vast.VastAd;
import com.elbelor.sdk.ad.vast.VastUtils;
import com.elbelor.sdk.ad.vast.VideoAd;
import com.elbelor.sdk.system.NetworkInfo;
import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.sdk.ui.layout.ViewIdConstants;
import com.elbelor.sdk.ui.view.MraidView;
import com.elbelor.sdk.ui.view.PlayerView;
import com.elbelor.sdk.util.DipUtils;
import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.VPLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds at most one MraidView and one PlayerView as children; most public entry points are the
 * load overloads, the static lifecycle forwarders and the companion registration methods.
 */
public class VPAdView extends FrameLayout {

    private static final String TAG = VPAdView.class.getSimpleName();
    /**
     * Process-wide registry filled by registerThisView and read by the static lifecycle methods.
     * WeakReference does not override equals, so two references to the same context are different
     * keys; every lookup therefore scans the keys and compares the referents instead of calling
     * get on the map.
     */
    private static HashMap<WeakReference<Context>, Set<WeakReference<VPAdView>>> views = new HashMap<>();

    @Nullable
    private MraidView mraidView;
    @Nullable
    private Ad ad;
    @Nullable
    private PlayerView playerView;
    /**
     * The VAST response being walked. vastAdIndex selects an entry of vast.adList and
     * vastCreativeIndex a creative set inside it; both are -1 after load(Vast...) so the first
     * loadNextVast starts at (0, 0).
     */
    private Vast vast;
    private int vastAdIndex;
    private int vastCreativeIndex;
    /**
     * Set just before HTML is handed to the MraidView so it loads only once per created view;
     * createAdView resets it whenever a new MraidView is built.
     */
    private boolean adLoadingExcuted;
    /**
     * Becomes true once this view has been given its ad size inside a parent; loadAdHtml refuses
     * to run until then, and tryAutoLayoutIfNeed returns at once afterwards.
     */
    private boolean autoLayoutDone;
    private Listener adViewListener;
    @Nullable
    private AdDisplayOptions adDisplayOptions;
    private VideoAdListener videoAdListener;
    @Nullable
    private LinearAd selectedLinearAd;
    @Nullable
    private NonLinearAd selectedNonLinearAd;
    @Nullable
    private CompanionAd selectedCompanionAd;
    /**
     * Companion views registered by addCompanionAdView, keyed by placement width and height, so
     * only one view can be registered per size.
     */
    private Map<Pair<Integer, Integer>, CompanionAdViewInfo> companionSubviews = new HashMap<>();
    /**
     * Set on a companion view to point at the view that plays the video, so a companion click can
     * pause that player; held weakly and cleared by removeAllCompanionAdViews.
     */
    private WeakReference<VPAdView> companionParent;
    /**
     * Polls checkVisibilityRepeatly every 500 ms between attach and detach, or until the activity
     * is finishing.
     */
    private Timer visibilityTimer;
    private boolean isInterstitial;
    /**
     * True after onPause or destroy and false after onResume; while true the visibility poll does
     * nothing at all.
     */
    private boolean isViewBackground = false;
    /**
     * Default for autoplay, replaced for each linear ad by VideoListener.shouldStartPlaying when a
     * VideoListener is set; its negation becomes the player's autoplay block.
     */
    private boolean isAutoPlayablePlayerView = true;
    /**
     * The player is built on this wrapper so it can be moved into another activity on expand and
     * back again by swapping the base context; onResume reattaches the player only when its
     * context is still this wrapper.
     */
    private MutableContextWrapper playerViewContextWrapper;
    private OnEventResultListener eventResultListener;
    /**
     * Flips to true at the first onPlayStart and stays true; later linear ads start from the ready
     * state without waiting for visibility.
     */
    private boolean isFirstLinearAdPlayed = false;
    /**
     * Title and control bar heights reported by the player; applied as top and bottom margins so a
     * banner over the video stays clear of them.
     */
    private int nonLinearTopPadding = 0;
    private int nonLinearBottomPadding = 0;
    /**
     * Last activity state sent to the MraidView; changed with hysteresis in
     * checkVisibilityRepeatly so small scrolls do not toggle it.
     */
    private MraidView.ActivityType currentActivityType = MraidView.ActivityType.Inactive;
    /**
     * None means the current creative set has no banner. loadNextVast sets Top when a banner
     * exists, and loadBannerAd() only picks a banner again when this is not None.
     */
    private CreativeAlign bannerAlign = CreativeAlign.None;
    /**
     * Passed to every newly built player and to the current one by setPlayerAudioTransparency.
     */
    private int playerAudioTransparency = 3;
    /**
     * Carries the cleanup posted 3 s after detach; a reattach within that time removes it so the
     * view is not torn down.
     */
    private Handler cleanUpHandler;
    /**
     * Main-looper handler for retrying layout while the view has no parent; its pending retry is
     * removed on detach and before each new retry.
     */
    private final Handler autoLayoutHandler = new Handler(Looper.getMainLooper());
    private final Runnable autoLayoutRetry = new Runnable() {
        @Override
        public void run() {
            tryAutoLayoutIfNeed();
        }
    };

    /**
     * The only listener installed on the player, in addPlayerView and again in onResume after an
     * expand. It turns player callbacks into VAST tracking events, VideoListener calls and
     * VideoAdListener calls, reading selectedLinearAd, which may change when the next creative set
     * loads.
     */
    private final PlayerView.PlayerListener playerListener = new PlayerView.PlayerListener() {
        @Override
        public void onPlayReady(PlayerView playerView, boolean playable) {
            VPLog.d(TAG, "playerView onPlayReady");
            // With autoplay allowed: a blocked player waits; more than 95 percent visible starts
            // at once; after the first linear ad has played it starts regardless of visibility;
            // otherwise the start overlay is shown and the visibility poll starts it later.
            // Without autoplay, the first ad always waits for the user and later ads start unless
            // blocked.
            if (isAutoPlayablePlayerView) {
                if (playerView.getAutoplayBlocked()) {
                    return;
                }
                if (getVisibleRate(playerView) > 0.95f) {
                    playerView.continuePlayingFromReady();
                } else if (isFirstLinearAdPlayed) {
                    playerView.continuePlayingFromReady();
                } else {
                    playerView.showViewOnReadyToStart(false);
                }
            } else {
                if (!isFirstLinearAdPlayed) {
                    playerView.showViewOnReadyToStart(false);
                } else if (!playerView.getAutoplayBlocked()) {
                    playerView.continuePlayingFromReady();
                } else {
                    playerView.showViewOnReadyToStart(false);
                }
            }
        }

        @Override
        public void onPlayResized(PlayerView playerView, int width, int height) {
            // The VideoListener's override replaces this view's width and height only when they
            // differ and only when layout params already exist. A WRAP_CONTENT override height is
            // also pushed to the player, so the video's own height then sets this view's height.
            if (adDisplayOptions != null && adDisplayOptions.getVideoListener() != null) {
                ViewGroup.LayoutParams newParams = adDisplayOptions.getVideoListener().overrideLayoutParams();
                ViewGroup.LayoutParams currentParams = getLayoutParams();

                if (newParams != null) {
                    if (currentParams != null) {
                        if (currentParams.width != newParams.width || currentParams.height != newParams.height) {
                            currentParams.width = newParams.width;
                            currentParams.height = newParams.height;
                            setLayoutParams(currentParams);
                        }
                    }
                    if (newParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                        ViewGroup.LayoutParams layout = playerView.getLayoutParams();
                        if (layout != null && layout.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                            layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            playerView.setLayoutParams(layout);
                        }
                    }
                }
            }
        }

        @Override
        public void onPlayRate(PlayerView playerView, int currentPosition, int duration) {
            playerView.updateTimerView(currentPosition, duration);

            // The linear ad gets every position update for its own progress checks after the
            // on-screen timer is refreshed.
            if (selectedLinearAd != null) {
                selectedLinearAd.checkVideoPlayingRate(getContext(), currentPosition, duration);
            }
        }

        @Override
        public void onTitleAdjusted(PlayerView playerView, int paddingTop) {
            // The banner margin is touched only while a banner sits over a video and the padding
            // changed since the last call; the padding is stored in every case so a banner created
            // later by addMraidView picks it up.
            if (selectedNonLinearAd != null && mraidView != null) {
                if (nonLinearTopPadding != paddingTop) {
                    FrameLayout.LayoutParams layoutParams = (LayoutParams) mraidView.getLayoutParams();
                    if (layoutParams.topMargin != paddingTop) {
                        layoutParams.topMargin = paddingTop;
                        mraidView.setLayoutParams(layoutParams);
                    }
                }
            }
            nonLinearTopPadding = paddingTop;
        }

        @Override
        public void onControlAdjusted(PlayerView playerView, int paddingBottom) {
            if (selectedNonLinearAd != null && mraidView != null) {
                if (nonLinearBottomPadding != paddingBottom) {
                    FrameLayout.LayoutParams layoutParams = (LayoutParams) mraidView.getLayoutParams();
                    if (layoutParams.bottomMargin != paddingBottom) {
                        layoutParams.bottomMargin = paddingBottom;
                        mraidView.setLayoutParams(layoutParams);
                    }
                }
            }
            nonLinearBottomPadding = paddingBottom;
        }

        @Override
        public void onPlayStart(PlayerView playerView, boolean isStartVideo) {
            VPLog.d(TAG, "playerView onPlayStart");
            // Banners and companions registered for the Start phase appear only once playback
            // begins, not when the creative set loads.
            loadBannerAd();
            loadCompanionAds(CompanionLoading.Start);
            isFirstLinearAdPlayed = true;
            playerView.updateButtonState();

            if (adDisplayOptions != null && adDisplayOptions.getVideoListener() != null && selectedLinearAd != null) {
                VideoAd videoAd = getCurrentVastVideoAd();
                adDisplayOptions.getVideoListener().onVideoStart(videoAd != null ? videoAd.id : "", selectedLinearAd.getCreativeAdId());
            }

            // A first start is tracked as Start; any later start reported by the player, such as a
            // replay, is tracked as Rewind.
            if (isStartVideo) {
                VastUtils.sendTrackingEvent(getContext(), selectedLinearAd, Tracking.Event.Start, playerView.getCurrentPosition());
            } else {
                VastUtils.sendTrackingEvent(getContext(), selectedLinearAd, Tracking.Event.Rewind, playerView.getCurrentPosition());
            }
        }

        @Override
        public void onPlayStop(PlayerView playerView) {

        }

        @Override
        public void onPlayPause(PlayerView playerView) {
            VPLog.d(TAG, "playerView onPlayPause");
            playerView.updateButtonState();
            VastUtils.sendTrackingEvent(getContext(), selectedLinearAd, Tracking.Event.Pause, playerView.getCurrentPosition());
        }

        @Override
        public void onPlayResume(PlayerView playerView) {
            VPLog.d(TAG, "playerView onPlayResume");
            playerView.updateButtonState();
            VastUtils.sendTrackingEvent(getContext(), selectedLinearAd, Tracking.Event.Resume, playerView.getCurrentPosition());
        }

        @Override
        public void onPlayDone(PlayerView playerView) {
            VPLog.d(TAG, "playerView onPlayDone");
            callVideoCompleted();
        }

        @Override
        public void onPlayClick(PlayerView playerView) {
        }

        @Override
        public void onPlayClickThrough(PlayerView playerView) {
            // A playing video is paused and its frame captured so a still picture remains while
            // the click-through is open; a player not yet in playback shows its start overlay
            // instead. The click-through is then opened with the current position.
            if (playerView.isPlaying()) {
                playerView.pause();
                playerView.captureCurrentScene();
            } else if (!playerView.isInPlaybackState()) {
                playerView.showViewOnReadyToStart(false);
            }
            if (selectedLinearAd != null) {
                VastUtils.openClickThrough(getContext(), selectedLinearAd, playerView.getCurrentPosition());
            }
        }

        @Override
        public void onAudioStatus(PlayerView playerView, int status) {
            // Status 2 is tracked as Unmute and statuses 0 and 1 as Mute; any other value sends
            // nothing.
            switch (status) {
                case 2:
                    VastUtils.sendTrackingEvent(getContext(), selectedLinearAd, Tracking.Event.Unmute, playerView.getCurrentPosition());
                    break;

                case 0:
                case 1:
                    VastUtils.sendTrackingEvent(getContext(), selectedLinearAd, Tracking.Event.Mute, playerView.getCurrentPosition());
                    break;
            }
        }

        @Override
        public void onPlayToggleExpand(PlayerView playerView) {
            expandPlayerView();
        }

        @Override
        public void onCloseView(PlayerView playerView) {
            // The Close event is sent before the abort callback, and callVideoAborted reports a
            // completed view instead when less than one second was left.
            VastUtils.sendTrackingEvent(getContext(), selectedLinearAd, Tracking.Event.Close, playerView.getCurrentPosition());
            callVideoAborted();
        }

        @Override
        public void onPlayError(PlayerView playerView, Exception e) {
            // Cancel with reason 0 runs first, which may report completion instead if the video
            // was within one second of its end; the VideoListener then gets error code 3 and the
            // VAST error URI gets code 0.
            callVideoCanceled(0);

            if (selectedLinearAd != null) {
                VideoAd videoAd = getCurrentVastVideoAd();

                if (adDisplayOptions != null && adDisplayOptions.getVideoListener() != null) {
                    adDisplayOptions.getVideoListener().onVideoError(videoAd != null ? videoAd.id : "",
                            selectedLinearAd.getCreativeAdId(), 3);
                }

                if (videoAd != null) {
                    VastUtils.sendTrackingError(getContext(), videoAd.errorUri, 0,
                            playerView.getCurrentPosition());
                }
            }
        }
    };

    /**
     * Focus is kept from children, the view is recorded in the static registry under its
     * construction context, and a one-shot layout listener finishes any loading that was started
     * before the view had a size.
     */
    public VPAdView(Context context) {
        super(context);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        isInterstitial = context instanceof VPInterstitialActivity;
        setBackgroundColor(Color.TRANSPARENT);
        registerThisView(context);
        setId(ViewIdConstants.ID_VP_AD_VIEW);

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16; older releases only have the
                // deprecated spelling.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    //noinspection deprecation
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // On first layout a plain ad without a representer, or a banner or companion
                // chosen earlier, gets its MraidView; createAdView does nothing if one already
                // exists, so both checks passing builds only one view.
                if (ad != null && ad.getAdViewRepresenter() == null) {
                    createAdView();
                }

                if (selectedCompanionAd != null || selectedNonLinearAd != null) {
                    createAdView();
                }

                // A VAST response whose first load selected neither a video nor a banner is
                // advanced once more now that the view has been laid out.
                if (vast != null && selectedLinearAd == null && selectedNonLinearAd == null) {
                    if (!loadNextVast()) {
                        VPLog.d(TAG, "VPAdView - vast has no more ad.");
                    }
                }
            }
        });
    }

    /**
     * Adds this view to the set of the first key whose context equals the given one, otherwise
     * starts a new set. onAttachedToWindow may also register the view under its root activity, so
     * a view can sit in two sets.
     */
    private void registerThisView(Context context) {

        VPLog.d(TAG, "VPAdView - registerThisView : " + context.toString());

        for (WeakReference<Context> contextRef : views.keySet()) {
            Context ctx = contextRef.get();
            if (ctx != null && ctx.equals(context)) {
                Set<WeakReference<VPAdView>> vpAdViewSet = views.get(contextRef);
                vpAdViewSet.add(new WeakReference<>(this));
                return;
            }
        }

        Set<WeakReference<VPAdView>> adViewSet = new HashSet<>();
        adViewSet.add(new WeakReference<>(this));
        views.put(new WeakReference<>(context), adViewSet);
    }

    /**
     * Builds layout params of the parent's own type by reflection: it looks for a nested class
     * named LayoutParams declared directly on the parent's runtime class with an (int, int)
     * constructor. getDeclaredClasses ignores inherited classes, so a parent subclass that does
     * not declare its own LayoutParams gives false, as do no parent and a failing constructor.
     */
    private boolean setSizeWithNewLayoutParams(View view, int width, int height) {

        ViewParent parent = view.getParent();
        if (parent == null) {
            return false;
        }

        for (Class<?> clazz : parent.getClass().getDeclaredClasses()) {
            if ("LayoutParams".equals(clazz.getSimpleName())) {
                try {

                    final Constructor<?>[] constructors = clazz.getDeclaredConstructors();

                    for (Constructor<?> constructor : constructors) {
                        Class<?>[] types = constructor.getParameterTypes();
                        if (types.length != 2 || !"int".equals(types[0].getName()) || !"int".equals(types[1].getName())) {
                            continue;
                        }

                        view.setLayoutParams((ViewGroup.LayoutParams) constructor.newInstance(width, height));
                        parent.requestLayout();
                        return true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Text ads get their style from the display options, and resize requests from the page are
     * applied to this whole view through the reflective layout-params path.
     */
    private void setupMraidViewForTextAd() {
        if (mraidView != null && adDisplayOptions != null && adDisplayOptions.getTextAdStyle() != null) {
            mraidView.setTextAdStyle(adDisplayOptions.getTextAdStyle());
        }

        if (mraidView != null) {
            mraidView.setOnTextAdResizeListener(new MraidView.TextAdResizeListener() {
                @Override
                public void resizeRequested(int width, int height) {
                    setSizeWithNewLayoutParams(VPAdView.this, width, height);
                }
            });
        }
    }

    /**
     * Builds the MraidView once with the ad's placement and rotation (null and 0 for VAST
     * content), then adds it with params chosen by what is loaded: a plain ad fills the view, a
     * companion may get a width-derived height, and a banner gets its own size and alignment.
     */
    private void addMraidView() {
        if (mraidView == null) {
            String placement = ad != null ? ad.getPlacement() : null;
            int videoRotatedAngle = ad != null ? ad.getVideoRotatedAngle() : 0;
            mraidView = new MraidView(ElbeLor.getInstance().getCore(), getContext(), placement, videoRotatedAngle, null);
        }

        if (ad != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);

            addView(mraidView, params);
        }

        if (selectedCompanionAd != null) {
            int height = LayoutParams.MATCH_PARENT;
            if (needsToUpdateCammpanionAdsHeight()) {
                // Keeps the companion's expanded aspect ratio across the current width; for
                // example width 720 with expanded 300 by 250 gives 720 * 250 / 300 = 600 pixels.
                height = getWidth() * selectedCompanionAd.expandedHeight / selectedCompanionAd.expandedWidth;
            }

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, height, Gravity.CENTER);
            addView(mraidView, params);
        }

        if (selectedNonLinearAd != null) {
            int width = LayoutParams.MATCH_PARENT;
            int height = LayoutParams.MATCH_PARENT;
            int gravity = Gravity.CENTER;

            // Over a video, a static scalable banner spans the width at its own height, a static
            // non-scalable banner keeps its own width and height, and other resource types span
            // the width. Without a video the banner fills the view.
            if (selectedLinearAd != null) {
                if (selectedNonLinearAd.getResourceType() == ComplexAd.ResourceType.Static) {
                    if (selectedNonLinearAd.scalable) {
                        width = getWidth();
                        height = selectedNonLinearAd.height;
                    } else {
                        width = selectedNonLinearAd.width;
                        height = selectedNonLinearAd.height;
                    }
                } else {
                    width = getWidth();
                    height = selectedNonLinearAd.height;
                }

                // Bottom alignment pins the banner to the bottom edge; any other value pins it to
                // the top.
                gravity = bannerAlign == CreativeAlign.Bottom ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL : Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            }

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.topMargin = nonLinearTopPadding;
            params.bottomMargin = nonLinearBottomPadding;
            params.gravity = gravity;

            addView(mraidView, params);
        }

        mraidView.setOnViewListener(new MraidView.MraidViewListener() {
            @Override
            public void onShowStatus() {
                // The web view stays hidden until the page reports it is showing; exceptions
                // thrown by the host's onLoaded are swallowed.
                if (mraidView != null) {
                    VPLog.d(TAG, "webview SetVisibility VISIBLE");
                    mraidView.setVisibility(View.VISIBLE);
                }

                try {
                    if (adViewListener != null) {
                        adViewListener.onLoaded();
                    }
                } catch (Exception e) {
                    // Nothing to do.
                }
            }

            @Override
            public boolean shouldOverrideClickEvent(MotionEvent ev) {
                boolean verifedSuccess = false;

                if (selectedNonLinearAd != null) {
                    // A banner opens its own click-through, tracked at the current player position.
                    verifedSuccess = VastUtils.openClickThrough(getContext(), selectedNonLinearAd, playerView != null ? playerView.getCurrentPosition() : 0);
                } else if (selectedCompanionAd != null) {

                    // For a companion, the player of the view that owns the video is paused and
                    // its frame captured, or given its start overlay if playback has not begun.
                    if (companionParent != null && companionParent.get() != null) {
                        PlayerView playerView = companionParent.get().playerView;
                        if (playerView != null) {
                            if (playerView.isPlaying()) {
                                playerView.pause();
                                playerView.captureCurrentScene();
                            } else if (!playerView.isInPlaybackState()) {
                                playerView.showViewOnReadyToStart(false);
                            }
                        }
                    }

                    // The position comes from this view's own playerView field, not the parent's
                    // player above; with no player here it is 0.
                    verifedSuccess = VastUtils.openClickThrough(getContext(), selectedCompanionAd, playerView != null ? playerView.getCurrentPosition() : 0);
                }

                return verifedSuccess;
            }

            @Override
            public void onCloseStatus() {
                // A plain ad reports closing directly. A closed banner moves on to the next VAST
                // creative set, and onClosed is sent only when none remains.
                if (ad != null && adViewListener != null) {
                    adViewListener.onClosed();
                }

                if (selectedNonLinearAd != null) {
                    if (!loadNextVast()) {
                        if (adViewListener != null) {
                            adViewListener.onClosed();
                        }
                    }
                }
            }

            @Override
            public void onEventResult(int resultCode, Intent data) {
                if (eventResultListener != null) {
                    eventResultListener.onEventResult(resultCode, data);
                }
            }

            @Override
            public void onHideVideoView() {

            }

            @Override
            public void onShowVideoView(VideoView videoView) {
                // The completion listener does nothing, and the error listener returns false,
                // which lets VideoView go on to call its completion listener after an error.
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // Nothing to do.
                    }
                });
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {

                        return false;
                    }
                });
            }

            @Override
            public void onBlockChanged(MraidView.MraidViewListener.Target target, String id, boolean blocked, String untilDate) {
                // Block choices made in the page are saved under the target's name and the given
                // id.
                PreferenceHelper.saveBlockSetting(target.toString(), id, blocked, untilDate);
            }
        });
    }

    /**
     * Ends the video: the linear ad gets a final progress check with 0 and 0, the VideoListener
     * gets the end event, then the view's own VideoAdListener is used, or the process-wide one if
     * none is set. The creative is identified as "[ad, set]", for example "[0, 1]" for the second
     * set of the first ad. Autoplay is then blocked so the visibility poll does not restart it.
     */
    private void callVideoCompleted() {
        if (selectedLinearAd != null) {
            selectedLinearAd.checkVideoPlayingRate(getContext(), 0, 0);

            if (adDisplayOptions != null && adDisplayOptions.getVideoListener() != null) {
                VideoAd videoAd = getCurrentVastVideoAd();
                adDisplayOptions.getVideoListener().onVideoEnd(videoAd != null ? videoAd.id : "",
                        selectedLinearAd.getCreativeAdId());
            }
        }

        if (videoAdListener != null) {
            videoAdListener.onCompletedWatching(getPlacement(), String.format(Locale.getDefault(), "[%d, %d]", vastAdIndex, vastCreativeIndex));
        } else {
            VideoAdListener listener = ElbeLor.getInstance().getVideoAdListener();
            if (listener != null) {
                listener.onCompletedWatching(getPlacement(), String.format(Locale.getDefault(), "[%d, %d]", vastAdIndex, vastCreativeIndex));
            }
        }

        if (playerView != null) {
            playerView.setAutoplayBlocked(true);
            playerView.showViewOnComplete();
        }
    }

    /**
     * Treated as a full view when less than one second remained; otherwise reports the position
     * and duration, with duration -1 and position 0 when there is no player.
     */
    private void callVideoAborted() {
        if (isAlmostPlayed()) {
            callVideoCompleted();
            return;
        }

        int duration = -1;
        if (playerView != null) {
            duration = playerView.getDuration();
        }

        int pos = 0;
        if (playerView != null) {
            pos = playerView.getCurrentPosition();
        }

        if (videoAdListener != null) {
            videoAdListener.onAborted(getPlacement(), pos, duration);
        } else {
            VideoAdListener listener = ElbeLor.getInstance().getVideoAdListener();
            if (listener != null) {
                listener.onAborted(getPlacement(), pos, duration);
            }
        }
    }

    /**
     * The start overlay is removed so a cancelled video does not invite a start; the reason is
     * passed through and the second argument is always null.
     */
    private void callVideoCanceled(int reason) {
        if (isAlmostPlayed()) {
            callVideoCompleted();
            return;
        }

        if (playerView != null) {
            playerView.removeReadyToStartView();
        }

        if (videoAdListener != null) {
            videoAdListener.onCanceled(getPlacement(), null, reason);
        } else {
            VideoAdListener listener = ElbeLor.getInstance().getVideoAdListener();
            if (listener != null) {
                listener.onCanceled(getPlacement(), null, reason);
            }
        }
    }

    /**
     * Advances to the next creative set and shows it; returns false when the response is used up.
     * With two ads whose first has two creative sets, the indexes go (-1,-1) to (0,0), (0,1),
     * (1,0) and then (2,0), where getCurrentVastVideoAd returns null and the method returns false.
     */
    private boolean loadNextVast() {
        if ((vastAdIndex >= 0) && (vastCreativeIndex >= 0)) {
            VideoAd currentVastAd = getCurrentVastVideoAd();

            // When the current position no longer resolves to an ad, the indexes are left
            // unchanged.
            if (currentVastAd == null) {
                return false;
            }

            if (vastCreativeIndex + 1 < currentVastAd.creativeList.size()) {
                vastCreativeIndex++;
            } else {
                vastAdIndex++;
                vastCreativeIndex = 0;
            }
        } else {
            vastAdIndex = 0;
            vastCreativeIndex = 0;
        }

        VideoAd videoAd = getCurrentVastVideoAd();
        if (videoAd != null) {
            Set<Creative> creatives = videoAd.creativeList.get(vastCreativeIndex);
            selectedLinearAd = null;

            // Only the first creative holding a linear ad is used; the rest of the set can still
            // supply banners and companions.
            for (Creative creative : creatives) {
                if (creative.linearAd != null) {
                    selectedLinearAd = creative.linearAd;
                    break;
                }
            }

            VPLog.d(TAG, "VPAdView - trying to load to vast");

            if (selectedLinearAd != null) {
                boolean isNetworkWifi = NetworkInfo.getNetworkType() == NetworkInfo.Type.Wifi;

                if (adDisplayOptions != null && adDisplayOptions.getVideoListener() != null) {
                    // The listener learns whether the network is Wi-Fi and whether this would be
                    // the first linear ad; its answer decides autoplay for this ad only.
                    isAutoPlayablePlayerView = adDisplayOptions.getVideoListener().shouldStartPlaying(videoAd.id, selectedLinearAd.getCreativeAdId(), isNetworkWifi, !isFirstLinearAdPlayed);
                }

                if (playerView == null) {
                    addPlayerView();
                }

                // The expand button is offered only when the video activity resolves in this app's
                // manifest.
                Intent activityIntent = new Intent(getContext(), VPVideoActivity.class);
                ActivityInfo activityInfo = activityIntent.resolveActivityInfo(getContext().getPackageManager(), PackageManager.GET_META_DATA);
                boolean isActivityAvailable = activityInfo != null;

                playerView.setShowCloseButton(this.isInterstitial);
                playerView.setShowExpandButton(isActivityAvailable);
                // Every newly loaded linear ad starts muted, and a close button appears only
                // inside the interstitial activity.
                playerView.setMuted(true);
                playerView.setTitle(videoAd.adTitle, !selectedLinearAd.downloadableThroughs.isEmpty());
                playerView.initControls();
                playerView.showViewOnReadyToStart(isAutoPlayablePlayerView);
                playerView.setAutoplayBlocked(!isAutoPlayablePlayerView);

                LinearAd.MediaFile mediaFile = selectedLinearAd.getFirstMediaFile();

                // Without a media file the method returns false after the player has already been
                // added and set up for this ad.
                if (mediaFile == null) {
                    return false;
                }

                playerView.setScalable(mediaFile.scalable);
                playerView.setPreferredSize(mediaFile.width, mediaFile.height);
                playerView.setMetaDuration(selectedLinearAd.duration);
                playerView.load(mediaFile.src, mediaFile.poster);

                // CreativeView is tracked at position 0, the host hears onLoaded, and the
                // background turns black behind the letterboxed video.
                VastUtils.sendTrackingEvent(getContext(), selectedLinearAd, Tracking.Event.CreativeView, 0);
                if (adViewListener != null) {
                  adViewListener.onLoaded();
                }
                setBackgroundColor(Color.BLACK);
            }

            // A creative set without video drops any player left from the previous set.
            if (selectedLinearAd == null) {
                if (playerView != null) {
                    removePlayerView();
                }
            }

            // A banner on a set without video is shown right away on a transparent background.
            // With video, any old web view is removed and loadBannerAd() builds the banner at
            // onPlayStart, since bannerAlign is now Top.
            NonLinearAd bannerAd = pickFittestBannerAd();
            if (bannerAd != null) {
                bannerAlign = CreativeAlign.Top;

                if (selectedLinearAd == null) {
                    setBackgroundColor(Color.TRANSPARENT);
                    loadBannerAd(bannerAd);
                } else {
                    removeMraidView();
                }
            } else {
                // With no banner, the alignment goes back to None so the banner is not picked
                // again at the next onPlayStart.
                bannerAlign = CreativeAlign.None;
                removeMraidView();
                selectedNonLinearAd = null;
            }

            // Companions registered for the Ready phase load now; the Impression event is sent for
            // the ad each time one of its creative sets is loaded.
            loadCompanionAds(CompanionLoading.Ready);
            VastUtils.sendTrackingEvent(getContext(), videoAd, Tracking.Event.Impression, 0);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Sends Fullscreen and Expand, detaches the player and hands it with the current ad data to
     * the video activity; onResume puts the player back when this view's activity returns.
     */
    private void expandPlayerView() {
        if (playerView != null) {
            VastUtils.sendTrackingEvent(getContext(), selectedLinearAd, Tracking.Event.Fullscreen, playerView.getCurrentPosition());
            VastUtils.sendTrackingEvent(getContext(), selectedLinearAd, Tracking.Event.Expand, playerView.getCurrentPosition());

            removeView(playerView);
            VPVideoActivity.invoke(getContext(), getPlacement(), selectedLinearAd, getCurrentVastVideoAd(), playerView, videoAdListener,
                    adDisplayOptions != null ? adDisplayOptions.getVideoListener() : null);
        }
    }

    /**
     * Gathers every non-linear ad of the current creative set; returns null when there are none,
     * when the set index is out of range, or while a linear ad is selected but no player exists
     * yet.
     */
    private NonLinearAd pickFittestBannerAd() {
        NonLinearAd fittestNonLinearAd = null;
        VideoAd videoAd = getCurrentVastVideoAd();

        if (videoAd != null && vastCreativeIndex < videoAd.creativeList.size()) {
            Set<Creative> creatives = videoAd.creativeList.get(vastCreativeIndex);
            List<NonLinearAd> nonLinearAds = new ArrayList<>();

            for (Creative creative : creatives) {
                for (NonLinearAd nonLinearAd : creative.nonLinearAds) {
                    nonLinearAds.add(nonLinearAd);
                }
            }

            // Candidates are weighed when there is no linear ad or once its player exists. Iframe and
            // Html sizes are compared in dip against the placement, and Static sizes in pixels.
            // Each pass keeps the previous pick unless it finds an exact or better fit.
            if (selectedLinearAd == null || playerView != null) {
                int width = vast.adDimension.getPlacementWidth();
                int height = vast.adDimension.getPlacementHeight();

                fittestNonLinearAd = pickFitterBannerAd(width, height, nonLinearAds, ComplexAd.ResourceType.Iframe, true, null);
                fittestNonLinearAd = pickFitterBannerAd(width, height, nonLinearAds, ComplexAd.ResourceType.Html, true, fittestNonLinearAd);
                fittestNonLinearAd = pickFitterBannerAd(DipUtils.convertDipToPixel(width), DipUtils.convertDipToPixel(height), nonLinearAds, ComplexAd.ResourceType.Static, true, fittestNonLinearAd);
                fittestNonLinearAd = pickFitterBannerAd(DipUtils.convertDipToPixel(width), DipUtils.convertDipToPixel(height), nonLinearAds, ComplexAd.ResourceType.Static, false, fittestNonLinearAd);
            }
        }

        return fittestNonLinearAd;
    }

    /**
     * The first candidate of the type is kept as a base; an exact size match replaces the pick and
     * ends the scan; later candidates replace the pick only if they fit inside the placement and
     * are strictly larger in both width and height. For placement 320 by 50 with candidates 300 by
     * 50 then 320 by 50, the second wins as an exact match.
     */
    private NonLinearAd pickFitterBannerAd(int width, int height, List<NonLinearAd> nonLinearAds, ComplexAd.ResourceType resType, boolean scalable, NonLinearAd fittestNonLinearAd) {

        for (NonLinearAd nonLinearAd : nonLinearAds) {
            if (nonLinearAd.getResourceType() == resType) {
                if (nonLinearAd.width == width && nonLinearAd.height == height) {
                    fittestNonLinearAd = nonLinearAd;
                    break;
                } else {
                    if (fittestNonLinearAd == null) {
                        fittestNonLinearAd = nonLinearAd;
                    } else {
                        // The scalable flag filters replacements only for Static banners; Iframe
                        // and Html ignore it.
                        if (!(resType == ComplexAd.ResourceType.Static && nonLinearAd.scalable != scalable) &&
                                nonLinearAd.width <= width && nonLinearAd.height <= height &&
                                nonLinearAd.width > fittestNonLinearAd.width && nonLinearAd.height > fittestNonLinearAd.height) {
                            fittestNonLinearAd = nonLinearAd;
                        }
                    }
                }
            }
        }

        return fittestNonLinearAd;
    }

    /**
     * At playback start the banner is chosen again; an existing web view is simply made visible,
     * otherwise one is built.
     */
    private void loadBannerAd() {
        if (bannerAlign != CreativeAlign.None) {
            selectedNonLinearAd = pickFittestBannerAd();
        }

        if (selectedNonLinearAd != null) {
            if (mraidView != null) {
                mraidView.setVisibility(View.VISIBLE);
            } else {
                loadBannerAd(selectedNonLinearAd);
            }
        }
    }

    /**
     * Non-static banners are marked scalable on the shared ad object so addMraidView stretches
     * them to the width. A view that has not been measured yet gets its web view later from the
     * first-layout listener, since the banner size depends on getWidth.
     */
    private void loadBannerAd(NonLinearAd nonLinearAd) {
        selectedNonLinearAd = nonLinearAd;

        if (selectedNonLinearAd.getResourceType() != ComplexAd.ResourceType.Static) {
            selectedNonLinearAd.scalable = true;
        }

        removeMraidView();

        if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
            createAdView();
        }
    }

    /**
     * Only companions registered for the given phase are loaded; each receives the companion
     * creatives of the current set and tries to match its own registered size.
     */
    private void loadCompanionAds(CompanionLoading loading) {
        List<CompanionAd> companionAds = getCompanionAds();
        for (Pair<Integer, Integer> key : companionSubviews.keySet()) {
            CompanionAdViewInfo viewInfo = companionSubviews.get(key);

            if (viewInfo.vpAdViewRef != null && viewInfo.vpAdViewRef.get() != null && viewInfo.loading == loading) {
                viewInfo.vpAdViewRef.get().tryToLoadCompanionAd(key.first, key.second, companionAds, viewInfo.options, viewInfo.listener);
            }
        }
    }

    /**
     * Returns null for index -1 before the first load and past the last ad.
     */
    private VideoAd getCurrentVastVideoAd() {
        if (vast != null && vastAdIndex >= 0 && vastAdIndex < vast.adList.size()) {
            return vast.adList.get(vastAdIndex);
        }

        return null;
    }

    private List<CompanionAd> getCompanionAds() {
        List<CompanionAd> companionAds = new ArrayList<>();
        VideoAd videoAd = getCurrentVastVideoAd();

        if (videoAd != null && vastCreativeIndex < videoAd.creativeList.size()) {
            Set<Creative> creatives = videoAd.creativeList.get(vastCreativeIndex);

            for (Creative creative : creatives) {
                for (CompanionAd companionAd : creative.companionAds) {
                    companionAds.add(companionAd);
                }
            }
        }

        return companionAds;
    }

    /**
     * Repeated loads of an equal Vast or Ad are ignored by the load methods.
     */
    private boolean alreadyLoaded(Vast vast) {
        return this.vast != null && this.vast.equals(vast);
    }

    private boolean alreadyLoaded(Ad ad) {
        return this.ad != null && this.ad.equals(ad);
    }

    /**
     * Runs on the companion view. Its selection, options and listener are cleared first, so a view
     * with no match keeps none of them; the first companion whose width and height equal the
     * registered placement size is shown with the given options and listener.
     */
    private void tryToLoadCompanionAd(int width, int height, List<CompanionAd> companionAds,
                                      AdDisplayOptions options, Listener listener) {
        selectedCompanionAd = null;
        adDisplayOptions = null;
        adViewListener = null;

        removeMraidView();
        for (CompanionAd companionAd : companionAds) {
            if (companionAd.width == width && companionAd.height == height) {
                selectedCompanionAd = companionAd;
                adDisplayOptions = options;
                adViewListener = listener;

                tryAutoLayoutIfNeed();
                createAdView();
                return;
            }
        }

        // At this point, there's no matched companionAd.
        if (listener != null) {
            // The companion's host hears onClosed when this creative set has no companion of its
            // size.
            listener.onClosed();
        }
    }

    /**
     * True when the current creative set has a companion of exactly 320 by 480.
     */
    boolean hasInterstitialCompanionAd() {
        List<CompanionAd> companionAds = getCompanionAds();
        for (CompanionAd companionAd : companionAds) {
            if (companionAd.width == 320 && companionAd.height == 480) {
                return true;
            }
        }

        return false;
    }

    /**
     * A player already sitting on a MutableContextWrapper is moved to this view's context;
     * otherwise a new player is built on a wrapper created once and reused. In both cases the
     * shared listener is installed and the player fills the view, anchored to the bottom centre.
     */
    private void addPlayerView() {
        if (playerView != null && playerView.getContext() instanceof MutableContextWrapper) {
            playerViewContextWrapper = (MutableContextWrapper) playerView.getContext();
            playerViewContextWrapper.setBaseContext(getContext());
        } else {
            if (playerViewContextWrapper == null) {
                playerViewContextWrapper = new MutableContextWrapper(getContext());
            }

            playerView = new PlayerView(playerViewContextWrapper, null, null, null);
            playerView.setPreventSurfaceManaging(true);
            playerView.setAudioTransparency(playerAudioTransparency);
        }
        playerView.setPlayerListener(playerListener);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER;
        addView(playerView, params);
    }

    /**
     * The player is paused before removal and the reference dropped; it is not released here.
     */
    private void removePlayerView() {
        if (playerView != null) {
            playerView.pause();
            removeView(playerView);
            playerView = null;
        }
    }

    /**
     * A plain ad's placement wins over the VAST placement; null when neither is loaded.
     */
    private String getPlacement() {
        return ad != null ? ad.getPlacement()
                : vast != null ? vast.placement
                : null;
    }

    /**
     * Hides the web view and, only when it is attached, stops and destroys it before removing it;
     * destroy failures are ignored. The reference is cleared in every case so the next
     * createAdView builds a new one.
     */
    private void removeMraidView() {
        if (mraidView != null) {
            mraidView.setVisibility(View.INVISIBLE);
            if (mraidView.getParent() != null) {
                try {
                    mraidView.stopLoading();
                    mraidView.removeAllViews();
                    mraidView.clearCache(true);
                    mraidView.destroyDrawingCache();
                    mraidView.destroy();
                } catch (Exception e) {
                    // Fail to destroy.
                }
                removeView(mraidView);
            }
            mraidView = null;
        }
    }

    /**
     * Runs until one success. Without a parent, it applies a known size as plain
     * ViewGroup.LayoutParams and retries every 300 ms; with no known size it waits for the next
     * call. Sizes may be
     * WRAP_CONTENT or MATCH_PARENT, which are nonzero and so pass the check.
     */
    private void tryAutoLayoutIfNeed() {
        if (autoLayoutDone) {
            return;
        }

        int width = getAdWidth();
        int height = getAdHeight();

        if (getParent() == null || width == 0 || height == 0) {
            autoLayoutHandler.removeCallbacks(autoLayoutRetry);
            if (width != 0 && height != 0) {
                setLayoutParams(new ViewGroup.LayoutParams(width, height));
                autoLayoutHandler.postDelayed(autoLayoutRetry, 300);
            }

            return;
        }

        // Existing params are updated in place and the parent asked to lay out again. Without
        // params the reflective path is used, and if it fails autoLayoutDone stays false so a
        // later call tries again.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams == null) {
            autoLayoutDone = setSizeWithNewLayoutParams(VPAdView.this, width, height);
        } else {
            if (layoutParams.width != width || layoutParams.height != height) {
                layoutParams.width = width;
                layoutParams.height = height;
                setLayoutParams(layoutParams);
                getParent().requestLayout();
            }
            autoLayoutDone = true;
        }

        // A plain ad rendered by this view loads its HTML only after the size is settled.
        if (autoLayoutDone && ad != null && ad.getAdViewRepresenter() == null) {
            if (mraidView == null) {
                addMraidView();
            }
            loadAd();
        }

        if (playerView != null) {
            // A WRAP_CONTENT ad height lets the player's own height decide this view's height.
            if (height == LayoutParams.WRAP_CONTENT) {
                ViewGroup.LayoutParams layout = playerView.getLayoutParams();
                if (layout != null && layout.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    layout.height = LayoutParams.WRAP_CONTENT;
                    playerView.setLayoutParams(layout);
                }
            }
        }

        if (mraidView != null) {
            ViewGroup.LayoutParams layout = mraidView.getLayoutParams();
            if (layout != null) {
                // The companion height is recalculated from the current width with the same
                // expanded aspect ratio used in addMraidView and onLayout.
                if (selectedCompanionAd != null && needsToUpdateCammpanionAdsHeight()) {
                    height = getWidth() * selectedCompanionAd.expandedHeight / selectedCompanionAd.expandedWidth;
                    if (layout.height != height) {
                        layout.height = height;
                        mraidView.setLayoutParams(layout);
                    }
                }
            }
        }
    }

    /**
     * Width in pixels, chosen in order. For a plain ad: forced option, then the representer's
     * width converted from dip, then the placement width converted from dip. For VAST: the
     * VideoListener's override params while a video is selected, then the forced option, both
     * returned as they are, then the placement width. For a companion: forced option, then its own
     * width converted. 0 when nothing is loaded, which keeps tryAutoLayoutIfNeed from acting.
     */
    private int getAdWidth() {
        int width = 0;

        if (ad != null) {
            AdDimension dimension = ad.getAdDimension();
            if (adDisplayOptions != null && adDisplayOptions.isWidthForced()) {
                width = adDisplayOptions.getWidth();
            } else if (ad.getAdViewRepresenter() != null && ad.getAdViewRepresenter().getWidth() > 0) {
                width = DipUtils.convertDipToPixel(ad.getAdViewRepresenter().getWidth());
            } else {
                width = DipUtils.convertDipToPixel(dimension.getPlacementWidth());
            }
        } else if (vast != null) {
            AdDimension dimension = vast.adDimension;
            ViewGroup.LayoutParams layoutParams = null;

            if (adDisplayOptions != null) {
                if (adDisplayOptions.getVideoListener() != null && selectedLinearAd != null) {
                    layoutParams = adDisplayOptions.getVideoListener().overrideLayoutParams();
                }

                if (layoutParams != null) {
                    return layoutParams.width;
                } else if (adDisplayOptions.isWidthForced()) {
                    return adDisplayOptions.getWidth();
                }
            }

            width = DipUtils.convertDipToPixel(dimension.getPlacementWidth());
        } else if (selectedCompanionAd != null) {
            if (adDisplayOptions != null && adDisplayOptions.isWidthForced()) {
                width = adDisplayOptions.getWidth();
            } else {
                width = DipUtils.convertDipToPixel(selectedCompanionAd.width);
            }
        }

        return width;
    }

    /**
     * Height counterpart of getAdWidth with the same order of choices; an override or forced value
     * may be WRAP_CONTENT, which needsToUpdateCammpanionAdsHeight looks for.
     */
    private int getAdHeight() {
        int height = 0;

        if (ad != null) {
            AdDimension dimension = ad.getAdDimension();
            if (adDisplayOptions != null && adDisplayOptions.isHeightForced()) {
                height = adDisplayOptions.getHeight();
            } else if (ad.getAdViewRepresenter() != null && ad.getAdViewRepresenter().getHeight() > 0) {
                height = DipUtils.convertDipToPixel(ad.getAdViewRepresenter().getHeight());
            } else {
                height = DipUtils.convertDipToPixel(dimension.getPlacementHeight());
            }
        } else if (vast != null) {
            AdDimension dimension = vast.adDimension;
            ViewGroup.LayoutParams layoutParams = null;

            if (adDisplayOptions != null) {
                if (adDisplayOptions.getVideoListener() != null && selectedLinearAd != null) {
                    layoutParams = adDisplayOptions.getVideoListener().overrideLayoutParams();
                }

                if (layoutParams != null) {
                    return layoutParams.height;
                } else if (adDisplayOptions.isHeightForced()) {
                    return adDisplayOptions.getHeight();
                }
            }

            height = DipUtils.convertDipToPixel(dimension.getPlacementHeight());
        } else if (selectedCompanionAd != null) {
            if (adDisplayOptions != null && adDisplayOptions.isHeightForced()) {
                height = adDisplayOptions.getHeight();
            } else {
                height = DipUtils.convertDipToPixel(selectedCompanionAd.height);
            }
        }

        return height;
    }

    /**
     * A plain ad waits for its assets to finish caching and passes its ask-on-click value;
     * companion and banner HTML loads at once with no click value.
     */
    private void loadAd() {
        if (ad != null) {
            setBackgroundColor(Color.TRANSPARENT);
            ad.runAfterCachingDone(new Runnable() {
                @Override
                public void run() {
                    VPLog.d(TAG, "caching assets done.");
                    loadAdHtml(Impression.generateHtml(ad), ad.getAskOnClick());
                }
            });
        } else if (selectedCompanionAd != null) {
            loadAdHtml(Impression.generateHtml(selectedCompanionAd), null);
        } else if (selectedNonLinearAd != null) {
            loadAdHtml(Impression.generateHtml(selectedNonLinearAd), null);
        }
    }

    private void loadAdHtml(String html,  String click) {
        // Loads only once per web view, never into a finishing activity, and only after layout is
        // done; the flag is set before loading, so a throw is reported and not retried.
        if (!adLoadingExcuted && !(getContext() instanceof Activity && SdkUtils.isActivityFinishing((Activity)getContext())) && autoLayoutDone) {
            try {
                if (mraidView != null) {
                    adLoadingExcuted = true;
                    mraidView.loadAdHtml(html, null, click);
                    mraidView.resumeTimers();
                }
            } catch (Exception e) {
                VPExceptionHandler.report(e);
            }
        }
    }

    /**
     * Runs every 500 ms on the main thread while attached. The activity is the view's own context
     * or that of its root view; without one nothing happens, and a finishing activity stops the
     * timer.
     */
    private void checkVisibilityRepeatly() {
        if (isViewBackground) {
            return;
        }

        Activity activity = null;
        if (getContext() instanceof Activity) {
            activity = (Activity) getContext();
        } else if (getRootView() != null && getRootView().getContext() instanceof Activity) {
            activity = (Activity) getRootView().getContext();
        }

        if (activity == null) {
            return;
        }

        if (SdkUtils.isActivityFinishing(activity)) {
            invalidateTimer();
            return;
        }

        if (mraidView != null) {
            float visibleRate = getVisibleRate();

            // For a plain ad, any visible area with no viewable impression requested yet resumes
            // the web view's timers and, outside interstitials, asks for the impression.
            if (ad != null && getRootView() != null && visibleRate > 0.0F && !mraidView.getVimpRequested()) {
                mraidView.resumeTimers();
                if (!isInterstitial) {
                    VPLog.d(TAG, "VPAdView - on screen!");
                    mraidView.requestVimpIfNotYet();
                }
            }

            // Full visibility always activates; from Paused, 50 percent is enough to reactivate;
            // an Active view pauses below 50 percent. For example an Active view at 60 percent
            // stays Active, and a view still Inactive at 70 percent stays Inactive until fully
            // visible.
            MraidView.ActivityType prevActivityType = currentActivityType;
            if (visibleRate >= 1.0F) {
                currentActivityType = MraidView.ActivityType.Active;
            } else if (visibleRate >= 0.5F && currentActivityType == MraidView.ActivityType.Paused) {
                currentActivityType = MraidView.ActivityType.Active;
            } else if (visibleRate < 0.5F && currentActivityType == MraidView.ActivityType.Active) {
                currentActivityType = MraidView.ActivityType.Paused;
            }

            if (prevActivityType != currentActivityType) {
                mraidView.changeActivityType(currentActivityType);
            }

            // A banner or companion whose page has not loaded yet is resumed on each tick.
            if ((selectedNonLinearAd != null || selectedCompanionAd != null) && !mraidView.isLoaded()) {
                mraidView.resumeTimers();
                onResume();
            }
        }

        if (selectedLinearAd != null && playerView != null) {
            float visibleRate = getVisibleRate(playerView);

            // ViewableImpression is passed to the tracking helper on every tick while any of the
            // player is visible.
            if (visibleRate > 0) {
                VastUtils.sendTrackingEvent(getContext(), getCurrentVastVideoAd(), Tracking.Event.ViewableImpression, playerView.getCurrentPosition());
            }

            // An unblocked video already in playback resumes or continues above 95 percent
            // visibility, and one that is playing loses its start overlay; any playing video
            // pauses below 50 percent.
            if (!playerView.getAutoplayBlocked() && visibleRate > 0.95f && playerView.isInPlaybackState()) {
                if (!playerView.isPlaying()) {
                    if (playerView.isInPausedState()) {
                        playerView.resume();
                    } else {
                        playerView.continuePlayingFromReady();
                    }
                } else {
                    playerView.removeReadyToStartView();
                }
            }
            if (visibleRate < 0.5f && playerView.isPlaying()) {
                playerView.pause();
            }
        }
    }

    private float getVisibleRate() {
        return getVisibleRate(this);
    }

    /**
     * Fraction of the view's area visible on screen, 0 to 1. For a 200 by 100 view whose visible
     * rectangle is 200 by 50 the result is 10000 / 20000 = 0.5. Not attached, zero area or a false
     * getGlobalVisibleRect gives 0, and exceptions are reported and give 0.
     */
    private static float getVisibleRate(View view) {
        try {
            if (view == null || view.getWindowToken() == null) {
                return 0.0F;
            }

            float area = view.getWidth() * view.getHeight();

            if (area == 0.0F) {
                return 0.0F;
            }

            Rect rect = new Rect();
            boolean localVisible = view.getGlobalVisibleRect(rect);

            return (localVisible ? rect.width() * rect.height() : 0.0F) / area;
        } catch (Exception e) {
            VPExceptionHandler.report(e);
        }

        return 0.0F;
    }

    private void invalidateTimer() {
        if (visibilityTimer != null) {
            visibilityTimer.cancel();
            visibilityTimer = null;
        }
    }

    /**
     * True when less than one second is left; with duration 30000 and position 29200 the remainder
     * 800 qualifies. An unknown duration of 0 or less never qualifies.
     */
    private boolean isAlmostPlayed() {
        return playerView != null && playerView.getDuration() > 0 &&
                playerView.getDuration() - playerView.getCurrentPosition() < 1000;
    }

    /**
     * Returns the live references of the first registered context equal to the given one, as a new
     * set the caller may iterate freely.
     */
    private static Set<WeakReference<VPAdView>> getAdViewsOnContext(Context context) {
        Set<WeakReference<VPAdView>> adViews = new HashSet<>();

        for (WeakReference<Context> contextRef : views.keySet()) {
            Context ctx = contextRef.get();
            if (ctx != null && ctx.equals(context)) {
                for (WeakReference<VPAdView> adViewRef : views.get(contextRef)) {
                    if (adViewRef.get() != null) {
                        adViews.add(adViewRef);
                    }
                }
                break;
            }
        }

        return adViews;
    }

    public static void onPause(Context context) {
        onPause(context, false);
    }

    /**
     * WebView.pauseTimers acts on all web views of the process, so one call on the first view that
     * has a web view is enough. Timers are paused only when asked; every registered view then gets
     * onPause.
     */
    public static void onPause(Context context, boolean pausePlayTimer) {
        TimerActionOnContext timerAction = null;

        if (pausePlayTimer) {
            timerAction = new TimerActionOnContext() {
                @Override
                public void run(Context context, Set<WeakReference<VPAdView>> views) {
                    for (WeakReference<VPAdView> adViewRef : views) {
                        if (adViewRef.get() == null) {
                            continue;
                        }

                        WebView wv = adViewRef.get().mraidView;
                        if (wv != null) {
                            wv.pauseTimers();
                            break;
                        }
                    }
                }
            };
        }

        runActionOnVPAdViews(context, timerAction, new ActionOnVPAdView() {
            @Override
            public void run(VPAdView adView) {
                adView.onPause();
            }
        });
    }

    /**
     * Mirrors onPause: one resumeTimers call covers all web views of the process, then each
     * registered view gets onResume.
     */
    public static void onResume(Context context) {
        runActionOnVPAdViews(context, new TimerActionOnContext() {
            @Override
            public void run(Context context, final Set<WeakReference<VPAdView>> views) {
                for (WeakReference<VPAdView> adViewRef : views) {
                    if (adViewRef.get() == null) {
                        continue;
                    }

                    WebView wv = adViewRef.get().mraidView;
                    if (wv != null) {
                        wv.resumeTimers();
                        break;
                    }
                }
            }
        }, new ActionOnVPAdView() {
            @Override
            public void run(VPAdView adView) {
                adView.onResume();
            }
        });
    }

    /**
     * Destroys every view registered under the context, then drops that context's entry and any
     * entry whose context was already collected. Removal here compares by identity, while the
     * lookup compares with equals.
     */
    public static void onDestroy(Context context) {
        runActionOnVPAdViews(context, null, new ActionOnVPAdView() {
            @Override
            public void run(VPAdView adView) {
                adView.destroy();
            }
        });

        // After running destroy action, clean up the context and the sets on HashMap.
        List<WeakReference<Context>> removeTarget = new ArrayList<>();
        for (WeakReference<Context> contextRef : views.keySet()) {
            if (contextRef.get() == null || contextRef.get() == context) {
                removeTarget.add(contextRef);
            }
        }

        for (WeakReference<Context> contextRef : removeTarget) {
            views.remove(contextRef);
        }
    }

    /**
     * Runs 3 s after detach. A still-attached view is left alone. A view built on a non-activity
     * context is taken out of that context's set and, if its root view belongs to an activity,
     * that activity is checked instead; all views of a registered activity are destroyed once it
     * is finishing.
     */
    private static void cleanUpActivity(@NonNull VPAdView adView) {
        if (adView.getWindowToken() != null) {
            // VPAdView is currently attached to a window, don't try clean up.
            return;
        }

        Context context = adView.getContext();

        if (context != null && !(context instanceof Activity)) {
            for (WeakReference<Context> contextRef : views.keySet()) {
                if (contextRef.get() == context) {
                    Set<WeakReference<VPAdView>> viewSet = views.get(contextRef);
                    for (WeakReference<VPAdView> viewRef : viewSet) {
                        if (viewRef.get() == adView) {
                            viewSet.remove(viewRef);
                            break;
                        }
                    }
                    break;
                }
            }

            View root = adView.getRootView();
            if (root != null && root.getContext() instanceof Activity) {
                context = root.getContext();
            }
        }

        if (context instanceof Activity) {
            Activity activity = (Activity) context;

            boolean found = false;
            for (WeakReference<Context> contextRef : views.keySet()) {
                if (contextRef.get() == activity) {
                    found = true;
                    break;
                }
            }

            if (found) {
                if (SdkUtils.isActivityFinishing(activity)) {
                    onDestroy(context);
                }
            }
        }
    }

    /**
     * The optional context-wide action runs once before the per-view action; cleared references
     * are skipped.
     */
    private static void runActionOnVPAdViews(Context context, TimerActionOnContext timerAction, ActionOnVPAdView action) {
        Set<WeakReference<VPAdView>> adViews = getAdViewsOnContext(context);

        if (timerAction != null) {
            timerAction.run(context, adViews);
        }

        if (action != null) {
            for (WeakReference<VPAdView> adViewRef : adViews) {
                if (adViewRef.get() == null) {
                    continue;
                }

                action.run(adViewRef.get());
            }
        }
    }

    public boolean addCompanionAdView(@NonNull VPAdView view, @NonNull AdDimension dimension,
                                         AdDisplayOptions options, final Listener listener) {
        return addCompanionAdView(view, CompanionLoading.Ready, dimension, options, listener);
    }

    /**
     * Registers a companion view under its placement size; returns false for a size already
     * registered or for any dimension other than the five listed. The phase decides whether it
     * loads when a creative set is ready or when playback starts.
     */
    public boolean addCompanionAdView(@NonNull VPAdView view, CompanionLoading loading, @NonNull AdDimension dimension,
                                         AdDisplayOptions options, final Listener listener) {
        Pair<Integer, Integer> key = new Pair<>(dimension.getPlacementWidth(), dimension.getPlacementHeight());
        if (companionSubviews.containsKey(key)) {
            return false;
        }

        if (dimension.equals(AdDimension.BANNER) ||
                dimension.equals(AdDimension.LARGE_BANNER) ||
                dimension.equals(AdDimension.MEDIUM_RECTANGLE) ||
                dimension.equals(AdDimension.INTERSTITIAL) ||
                dimension.equals(AdDimension.LEADERBOARD)) {

            CompanionAdViewInfo viewInfo = new CompanionAdViewInfo();
            viewInfo.vpAdViewRef = new WeakReference<>(view);
            viewInfo.loading = loading;
            viewInfo.options = options;
            viewInfo.listener = listener;
            view.companionParent = new WeakReference<>(this);
            companionSubviews.put(key, viewInfo);

            return true;
        }

        return false;
    }

    /**
     * Unlinks every companion from this view before forgetting them, so their clicks no longer
     * reach this player.
     */
    public void removeAllCompanionAdViews() {
        for (CompanionAdViewInfo companionViewInfo : companionSubviews.values()) {
            if (companionViewInfo.vpAdViewRef.get() != null) {
                companionViewInfo.vpAdViewRef.get().companionParent = null;
            }
        }
        companionSubviews.clear();
    }

    /**
     * freeMemory is called only on releases before KitKat.
     */
    public void onLowMemory() {
        if (mraidView != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mraidView.freeMemory();
        }
    }

    /**
     * Marks the view as in the background so the visibility poll stops, destroys the web view, or
     * the representer when there is none, and releases the player while keeping its reference; any
     * exception is swallowed.
     */
    public void destroy() {
        try {
            if (mraidView != null) {
                isViewBackground = true;

                try {
                    mraidView.stopLoading();
                    mraidView.removeAllViews();
                    mraidView.clearCache(true);
                    mraidView.destroyDrawingCache();
                    mraidView.destroy();
                } catch (Exception e) {
                    // Fail to destroy.
                }
                removeView(mraidView);
                mraidView = null;
            } else if (ad != null && ad.getAdViewRepresenter() != null) {
                ad.getAdViewRepresenter().destroy();
            }

            if (playerView != null) {
                playerView.release();
            }
        } catch (Exception e) {
        }
    }

    public void load(Ad ad) {
        load(ad, null, null);
    }

    public void load(Ad ad, Listener listener) {
        load(ad, null, listener);
    }

    /**
     * A VastAd is handed to load(Vast...). Any other ad clears the VAST state and is shown either
     * by its own representer, which is attached to this view and resumed, or by a web view built
     * here.
     */
    public void load(Ad ad, AdDisplayOptions options, Listener listener) {
        if (ad == null) {
            VPLog.d(TAG, "ad is null");
        } else if (ad.getPlacement() == null) {
            VPLog.d(TAG, "ad.getPlacement() is null");
        } else if (alreadyLoaded(ad)) {
            VPLog.d(TAG, "alreadyLoaded!");
        } else if (ad instanceof VastAd) {
            VastAd vastAd = (VastAd) ad;
            load(vastAd.getVastObject(), options, listener);
        } else {
            vast = null;
            this.ad = ad;
            this.adDisplayOptions = options;
            this.adViewListener = listener;

            tryAutoLayoutIfNeed();
            if (ad.getAdViewRepresenter() != null) {
                ad.getAdViewRepresenter().addViewToParent(this, listener);
                ad.getAdViewRepresenter().resume();
            } else {
                createAdView();
                setupMraidViewForTextAd();
            }
        }
    }

    /**
     * Works only when no web view exists; the size is settled first and the load flag reset so the
     * new view receives its HTML.
     */
    private void createAdView() {
        if (mraidView == null) {
            tryAutoLayoutIfNeed();
            addMraidView();

            VPLog.d(TAG, "trying to load ad");
            adLoadingExcuted = false;
            loadAd();
        }
    }

    /**
     * Rejects a null or empty response; indexes are set to -1 so loadNextVast starts at the first
     * creative set of the first ad.
     */
    public void load(Vast vast, AdDisplayOptions options, Listener listener) {
        if (vast == null || vast.adList.isEmpty()) {
            VPLog.d(TAG, "vast is null");
        } else if (alreadyLoaded(vast)) {
            VPLog.d(TAG, "alreadyLoaded!");
        } else {
            this.vast = vast;
            this.vastAdIndex = -1;
            this.vastCreativeIndex = -1;
            this.ad = null;
            this.adDisplayOptions = options;
            this.adViewListener = listener;

            tryAutoLayoutIfNeed();

            if (!loadNextVast()) {
                VPLog.d(TAG, "VPAdView - vast has no more ad.");
            }
        }
    }

    public void setVideoAdListener(VideoAdListener videoAdListener) {
        this.videoAdListener = videoAdListener;
    }

    void setEventResultListener(OnEventResultListener eventResultListener) {
        this.eventResultListener = eventResultListener;
    }

    public void setPlayerAudioTransparency(int transparency) {
        playerAudioTransparency = transparency;
        if (playerView != null) {
            playerView.setAudioTransparency(playerAudioTransparency);
        }
    }

    /**
     * A view built on a non-activity context is also registered under its root activity so the
     * static lifecycle calls reach it. The poll starts immediately and repeats every 500 ms on the
     * main thread, and any pending cleanup from a previous detach is cancelled.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!(getContext() instanceof Activity)) {
            View root = getRootView();
            if (root != null && root.getContext() instanceof Activity) {
                registerThisView(root.getContext());
            }
        }

        if (mraidView != null) {
            mraidView.resumeTimers();
        }

        tryAutoLayoutIfNeed();

        invalidateTimer();
        visibilityTimer = new Timer();
        visibilityTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                SdkUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        checkVisibilityRepeatly();
                    }
                });
            }
        }, 0, 500);

        if (cleanUpHandler != null) {
            cleanUpHandler.removeCallbacksAndMessages(null);
            cleanUpHandler = null;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (cleanUpHandler != null) {
            cleanUpHandler.removeCallbacksAndMessages(null);
            cleanUpHandler = null;
        }

        cleanUpHandler = new Handler(Looper.getMainLooper());
        // Cleanup waits 3 s, so a view moved quickly to another parent reattaches and cancels it
        // before anything is destroyed.
        cleanUpHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cleanUpActivity(VPAdView.this);
                cleanUpHandler = null;
            }
        }, 3000);

        autoLayoutHandler.removeCallbacks(autoLayoutRetry);
        invalidateTimer();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Unwraps the bundle built by onSaveInstanceState; any other state goes straight to the
        // superclass.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle)state;
            super.onRestoreInstanceState(bundle.getParcelable("superState"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The parent's state is wrapped in a Bundle under "superState", which
        // onRestoreInstanceState expects.
        Parcelable superState = super.onSaveInstanceState();

        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", superState);

        return bundle;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // When the bounds change, a companion with expanded size and WRAP_CONTENT height is
        // resized from the new width; width 640 with expanded 320 by 480 gives 640 * 480 / 320 =
        // 960.
        if (changed && selectedCompanionAd != null && needsToUpdateCammpanionAdsHeight() &&
                mraidView != null && mraidView.getLayoutParams() != null) {

            ViewGroup.LayoutParams layout = mraidView.getLayoutParams();
            int height = (r - l) * selectedCompanionAd.expandedHeight / selectedCompanionAd.expandedWidth;
            if (layout.height != height) {
                layout.height = height;
                mraidView.setLayoutParams(layout);
            }
        }
    }

    /**
     * Applies only to a companion with a positive expanded size, an ad height of WRAP_CONTENT and
     * a laid-out width, which also rules out division by zero.
     */
    private boolean needsToUpdateCammpanionAdsHeight() {
        return selectedCompanionAd != null && selectedCompanionAd.expandedWidth > 0 && selectedCompanionAd.expandedHeight > 0
                && getAdHeight() == LayoutParams.WRAP_CONTENT && getWidth() > 0;
    }

    /**
     * WebView.onPause is public from Honeycomb on and reached by reflection before it. A playing
     * video is paused; one not yet in playback is paused and shows its start overlay.
     */
    public void onPause() {
        if (mraidView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mraidView.onPause();
            } else {
                SdkUtils.invokeMethod(MraidView.class, mraidView, "onPause");
            }
        }

        if (ad != null && ad.getAdViewRepresenter() != null) {
            ad.getAdViewRepresenter().pause();
        }

        if (playerView != null) {
            if (playerView.isPlaying()) {
                playerView.pause();
            } else if (!playerView.isInPlaybackState()) {
                playerView.pause();
                playerView.showViewOnReadyToStart(false);
            }
        }

        isViewBackground = true;
    }

    public void onResume() {
        if (mraidView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mraidView.onResume();
            } else {
                SdkUtils.invokeMethod(MraidView.class, mraidView, "onResume");
            }
        }

        if (ad != null && ad.getAdViewRepresenter() != null) {
            ad.getAdViewRepresenter().resume();
        }

        if (playerView != null) {
            // A player still held by another parent, such as the expanded video activity, is
            // removed first, since a view can have only one parent.
            if (playerView.getParent() != null && playerView.getParent() != this) {
                ViewGroup parent = (ViewGroup) playerView.getParent();
                parent.removeView(playerView);
            }

            // Only a player built on this view's wrapper is put back, rebased on this context, at
            // index 0 so any banner stays above it; it returns muted and no longer expanding.
            if (playerView.getParent() == null && playerViewContextWrapper == playerView.getContext()) {
                playerViewContextWrapper.setBaseContext(getContext());
                playerView.setPlayerListener(playerListener);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.BOTTOM | Gravity.CENTER;
                addView(playerView, 0, params);

                playerView.setMuted(true);
                playerView.setExpanding(false);
                playerView.updateButtonState();
            }

            // An unblocked player resumes from pause, restarts if already in playback, or starts
            // from its ready state; a blocked one only shows its start overlay when playback has
            // not begun.
            if (!playerView.getAutoplayBlocked()) {
                if (playerView.isInPausedState()) {
                    playerView.resume();
                } else {
                    if (playerView.isInPlaybackState()) {
                        playerView.start();
                    } else {
                        playerView.continuePlayingFromReady();
                    }
                }
            } else {
                if (!playerView.isInPlaybackState()) {
                    playerView.showViewOnReadyToStart(false);
                }
            }
        }

        isViewBackground = false;
    }

    interface OnEventResultListener {
        void onEventResult(int resultCode, Intent data);
    }

    /**
     * Host hooks for VAST video: shouldStartPlaying decides autoplay per linear ad, the start, end
     * and error callbacks carry the ad id and creative id, and overrideLayoutParams is read on
     * resize and when sizing this view.
     */
    public interface VideoListener {
        boolean shouldStartPlaying(String vastAdId, String creativeAdId, boolean isWifi, boolean isFirstLinearAdPlayed);
        void onVideoStart(String vastAdId, String creativeAdId);
        void onVideoEnd(String vastAdId, String creativeAdId);
        void onVideoError(String vastAdId, String creativeAdId, int errorCode);
        ViewGroup.LayoutParams overrideLayoutParams();
    }

    public interface VideoCacheListener {
        boolean shouldStartCaching(String vastAdId, String creativeAdId, boolean isWifi, boolean isFirstLinearAdPlayed);
        void onVideoAvailable(String vastAdId, String creativeAdId, boolean isWifi);
    }

    /**
     * onLoaded fires when a web view page shows and when a linear ad is loaded; onClosed when a
     * page closes or a companion size finds no match.
     */
    public interface Listener {
        void onLoaded();
        void onClosed();
    }

    private interface ActionOnVPAdView {
        void run(VPAdView adView);
    }

    private interface TimerActionOnContext {
        void run(Context context, Set<WeakReference<VPAdView>> adViews);
    }

    /**
     * Each alignment carries a lowercase name; fromValue returns None for any unknown or
     * null-equal name.
     */
    private enum CreativeAlign {
        None("none"), Top("top"), Bottom("bottom");

        private String value;
        CreativeAlign(String value) {
            this.value = value;
        }

        static CreativeAlign fromValue(String value) {
            for(CreativeAlign e : CreativeAlign.values()) {
                if(e.value.equals(value)) {
                    return e;
                }
            }

            return None;
        }
    }

    /**
     * Registration record for one companion view; the view is held weakly so this registry does
     * not keep it alive.
     */
    private final class CompanionAdViewInfo {
        Listener listener;
        CompanionLoading loading;
        AdDisplayOptions options;
        WeakReference<VPAdView> vpAdViewRef;
    }
}
