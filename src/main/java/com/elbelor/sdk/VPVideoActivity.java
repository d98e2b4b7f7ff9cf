/*
 * Shows a full-screen video ad or rewarded video in its own activity. Launch data travels as a
 * VideoInterstitialInfo parked in ActivityMetadataManager, with its integer index placed in the
 * intent. Callers enter through invoke, which starts the activity directly for a VAST linear ad,
 * or through validateAndInvoke, which first checks connectivity and server validation under the
 * static activityPresented guard. onCreate pops the metadata, builds a black root layout, reuses
 * or creates a PlayerView and attaches a listener that sends VAST tracking and decides between
 * complete, abort and cancel. For videos without a linear ad, those outcomes reach the listeners,
 * the reward callback, the MRAID view and a closing handler that may close the launching
 * interstitial.
 */
package com.elbelor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.elbelor.sdk.ad.vast.LinearAd;
import com.elbelor.sdk.ad.vast.Tracking;
import com.elbelor.sdk.ad.vast.VastUtils;
import com.elbelor.sdk.ad.vast.VideoAd;
import com.elbelor.sdk.system.NetworkInfo;
import com.elbelor.sdk.ui.view.PlayerView;
import com.elbelor.sdk.ui.view.drawable.EmbededBitmapDrawableUtil;
import com.elbelor.sdk.util.ActivityMetadataManager;
import com.elbelor.sdk.util.DipUtils;
import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.UrlUtils;
import com.elbelor.sdk.util.VPLog;
import com.elbelor.sdk.util.vphttpclient.IVPHttpClient;
import com.elbelor.sdk.util.vphttpclient.Response;
import com.elbelor.sdk.util.vphttpclient.ResponseSimpleListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import lombok.Lombok;

public final class VPVideoActivity extends Activity {
	/**
	 * Status codes passed to the app's VideoActivityClosingHandler: COMPLETE when the video
	 * reached its end, ABORT when the user left early, CANCEL when playback or validation failed.
	 */
	public static final int CLOSE_STATUS_COMPLETE = 0;
	public static final int CLOSE_STATUS_ABORT = 1;
	public static final int CLOSE_STATUS_CANCEL = 2;
	
	private static final String TAG = VPVideoActivity.class.getSimpleName();
	private static final String PARAM_METADATA_INDEX = "metadataIndex";
	
	/**
	 * Shared by every instance and set only by validateAndInvoke, so a second validated launch is
	 * ignored until this is cleared. It is cleared on failure, by cancelOpeningVideo and in
	 * onDestroy. invoke neither reads nor sets it.
	 */
	private static boolean activityPresented = false;

	/**
	 * Filled by initParams. It stays null when the intent has extras but no metadata index, and
	 * the activity then runs with a fresh, empty player.
	 */
	@Nullable
	private VideoInterstitialInfo videoInfo;
	private PlayerView playerView;
	/**
	 * Lets a PlayerView built elsewhere be rebased onto this activity without being re-created.
	 */
	private MutableContextWrapper playerViewContextWrapper;
	private LinearAd linearAd;
	private FrameLayout rootView;
	
	/**
	 * Set by onPlayRate once less than one second of video remains, and reset by onPlayStart.
	 * Every exit path uses it to choose completedWatching over abortedWatching or a cancel.
	 */
	private boolean almostCompletedWatching;
	
	// Kills the process when the signing certificate's hash does not match the expected one
	private void verifyAppSignature() {
		// Runs before super.onCreate. Any Throwable from the package lookup is rethrown unchecked
		// through Lombok.sneakyThrow, so activity creation fails rather than continuing.
		try {
			int realSignature = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].hashCode();
			if(1961694519 != realSignature) {
				Process.killProcess(Process.myPid());
				int killProcess = 0 / 0;
			}
		} catch (Throwable t) {
			throw Lombok.sneakyThrow(t);
		}
	}
	
	/**
	 * Acts only for videos without a VAST linear ad. The order is the listener's onAborted, then
	 * the MRAID "abort" event, then closing. The launching interstitial is resolved only when the
	 * weak context still points to an Activity.
	 */
	private void abortedWatching(int currentPosition, int duration) {
		if(videoInfo != null) {
			if(videoInfo.linearAd == null) {
				VPLog.cp(TAG, "video - abortedWatching : " + videoInfo.contentSeq);
				
				Activity interstitialActivity = null;
				if(videoInfo.contextFromRef != null && videoInfo.contextFromRef.get() instanceof Activity) {
					interstitialActivity = (Activity) videoInfo.contextFromRef.get();
				}
				
				if(getListener(videoInfo) != null) {
					getListener(videoInfo).onAborted(videoInfo.placement, currentPosition, duration);
				}
				
				final Activity _interstitialActivity = interstitialActivity;
				VideoActivityClosingHandler videoActivityClosingHandler = ElbeLor.getInstance().getVideoActivityClosingHandler();
				// Wraps removal of the interstitial so an app-supplied closing handler can run it
				// later or never. Without such a handler, the interstitial is removed only when
				// closeOnAbort is set.
				final BeforeClosingHandler beforeClosingHandler = new BeforeClosingHandler(_interstitialActivity, new Runnable() {
					@Override
					public void run() {
						VPLog.v(TAG, "BeforeClosingHandler run : " + String.valueOf(_interstitialActivity));
						removeInterstitial(_interstitialActivity);
					}
				});
				
				callbackToInterstitial(videoInfo, "abort", currentPosition, duration, null);
				if(videoActivityClosingHandler != null) {
					videoActivityClosingHandler.handleClosing(videoInfo.placement, videoInfo.contentSeq, CLOSE_STATUS_ABORT, beforeClosingHandler);
					
				} else if(videoInfo.closeOnAbort) {
					beforeClosingHandler.continueClosing();
				}
			}
		}
	}
	
	/**
	 * Does nothing when no MRAID view was given or it has been garbage-collected.
	 */
	private static void callbackToInterstitial(VideoInterstitialInfo videoInfo, String event, int currentPosition, int duration, String additionalData) {
		if(videoInfo.mraidViewRef != null && videoInfo.mraidViewRef.get() != null) {
			videoInfo.mraidViewRef.get().fireVideoEvent(event, currentPosition, duration, additionalData);
		}
	}
	
	/**
	 * Pauses first so playback does not continue behind the opened page. The VAST click-through
	 * and the landing URL are independent, so both open when both exist. The activity finishes
	 * even when there is no player.
	 */
	private void clickThrough() {
		if(playerView != null) {
			playerView.pause();
			
			if(linearAd != null) {
				VastUtils.openClickThrough(this, linearAd, playerView.getCurrentPosition());
				
			} 
			
			if(videoInfo != null && StringUtils.isNotEmpty(videoInfo.landingUrl)) {
				UrlUtils.openUrls(this, videoInfo.landingUrl, null);
			}
		}
		finish();
	}
	
	/**
	 * For a VAST ad the player stays on its completion view with autoplay blocked, so onPlayReady
	 * will not restart it. Otherwise the method tracks the campaign, notifies the listener, asks
	 * for the reward, sends the MRAID "complete" event and closes.
	 */
	private void completedWatching() {
		if(videoInfo != null) {
			if(videoInfo.linearAd != null) {
				if(playerView != null) {
					playerView.setAutoplayBlocked(true);
					playerView.showViewOnComplete();
				}
				
			} else {
				VPLog.cp(TAG, "video - completedWatching : " + videoInfo.contentSeq);
				ElbeLor.getInstance().getCore().trackCampaign(videoInfo.videoWatchAsk);
				
				Activity interstitialActivity = null;
				if(videoInfo.contextFromRef != null && videoInfo.contextFromRef.get() instanceof Activity) {
					interstitialActivity = (Activity) videoInfo.contextFromRef.get();
				}
				
				if(getListener(videoInfo) != null) {
					VPLog.d(TAG, "executing onCompletedWatching Listener");
					getListener(videoInfo).onCompletedWatching(videoInfo.placement, videoInfo.contentSeq);
				} else {
					VPLog.d(TAG, "failed to get video listener");
				}
				
				ElbeLor.ElbeLorListener listener = ElbeLor.getInstance().getListener();
				// The reward request needs a non-empty name and a positive amount. For example,
				// rewardAmount 0 skips onRequestedReward even when a name is set.
				if(listener != null && StringUtils.isNotEmpty(videoInfo.rewardName) && videoInfo.rewardAmount > 0) {
					VPReward reward = new VPReward(VPReward.RewardType.Video, videoInfo.rewardName, videoInfo.rewardAmount, null);
					ArrayList<VPReward> videoRewards = new ArrayList<VPReward>();
					videoRewards.add(reward);
					
					listener.onRequestedReward(ElbeLor.getInstance(), videoInfo.placement, videoRewards);
				}
				
				final Activity _interstitialActivity = interstitialActivity;
				VideoActivityClosingHandler videoActivityClosingHandler = ElbeLor.getInstance().getVideoActivityClosingHandler();
				BeforeClosingHandler beforeClosingHandler = new BeforeClosingHandler(_interstitialActivity, new Runnable() {
					@Override
					public void run() {
						removeInterstitial(_interstitialActivity);
					}
				});
				
				
				// The MRAID "complete" event is skipped when there is no player, because position
				// and duration come from it.
				if(playerView != null) {
					callbackToInterstitial(videoInfo, "complete", playerView.getCurrentPosition(), playerView.getDuration(), null);
				}
				if(videoActivityClosingHandler != null) {
					videoActivityClosingHandler.handleClosing(videoInfo.placement, videoInfo.contentSeq, CLOSE_STATUS_COMPLETE, beforeClosingHandler);
					
				} else if(videoInfo.closeOnComplete) {
					beforeClosingHandler.continueClosing();
				}
			}
		}
	}
	
	/**
	 * Prefers the per-video listener held weakly in the info. It falls back to the SDK-wide video
	 * listener when that one was not given or has been collected.
	 */
	private static VideoAdListener getListener(VideoInterstitialInfo info) {
		return (info != null && info.videoAdListenerRef != null && info.videoAdListenerRef.get() != null) ?
				info.videoAdListenerRef.get() : ElbeLor.getInstance().getVideoAdListener();
	}
	
	/**
	 * Returns false when the intent has no extras, or when it has an index but no metadata is
	 * found for it. Extras without an index (default -1) still return true with videoInfo left
	 * null.
	 */
	private boolean initParams() {
		boolean result = false;
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			result = true;
			
			int metadataIndex = bundle.getInt(PARAM_METADATA_INDEX, -1);
			if(metadataIndex >= 0) {
				videoInfo = (VideoInterstitialInfo) ActivityMetadataManager.popMetadata(getClass(), metadataIndex);
				if(videoInfo == null) {
					return false;
				}
				
				if(videoInfo.linearAd != null) {
					linearAd = videoInfo.linearAd;
				}
			}
		}
		return result;
	}
	
	/**
	 * When the supplied player was built on a MutableContextWrapper, it is rebased to this
	 * activity and kept. In any other case, including a supplied player with a plain context, a
	 * new PlayerView is created and the supplied one is not used.
	 */
	private void initPlayerView() {
		if(playerView != null && playerView.getContext() instanceof MutableContextWrapper) {
			playerViewContextWrapper = (MutableContextWrapper) playerView.getContext();
			playerViewContextWrapper.setBaseContext(this);
			
		} else {
			if(playerViewContextWrapper == null) {
				playerViewContextWrapper = new MutableContextWrapper(this);
			}
			
			playerView = new PlayerView(playerViewContextWrapper, null, null, null);
		}
		
		FrameLayout.LayoutParams adLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
		playerView.setLayoutParams(adLayoutParams);
		// Requires rootView to exist, which onCreate ensures before calling this method.
		rootView.addView(playerView);
		
		// The stored rotation angle is applied only when rotation is locked, otherwise the angle
		// is reset to 0.
		if(videoInfo != null && videoInfo.rotationLocked) {
			playerView.setRotatedAngle(videoInfo.rotatedAngle);
		} else {
			playerView.setRotatedAngle(0);
		}
		playerView.setMuted(videoInfo != null && videoInfo.startMuted);
		// The close button is offered only for non-VAST videos that do not block the back key.
		playerView.setShowCloseButton(videoInfo != null && !videoInfo.blockBackKey && linearAd == null);
		playerView.setSkipCountdown(videoInfo != null ? videoInfo.skipAfter : 0);
		playerView.setShowExpandButton(linearAd != null);
		playerView.setExpanding(true);
		// -1 marks that no VAST duration is known.
		playerView.setMetaDuration(linearAd != null ? linearAd.duration : -1);
		
		playerView.initControls();
		playerView.updateButtonState();
		
		playerView.setPlayerListener(new PlayerView.PlayerListener() {
			@Override
			public void onControlAdjusted(PlayerView playerView, int controlIndex) {
			}
			
			@Override
			public void onAudioStatus(PlayerView playerView, int status) {
				// Statuses 0 and 1 both report Mute and status 2 reports Unmute. Any other status
				// sends nothing.
				switch(status) {
				case 0:
					VastUtils.sendTrackingEvent(VPVideoActivity.this, linearAd, Tracking.Event.Mute, playerView.getCurrentPosition());
					break;
				case 1:
					VastUtils.sendTrackingEvent(VPVideoActivity.this, linearAd, Tracking.Event.Mute, playerView.getCurrentPosition());
					break;
				case 2:
					VastUtils.sendTrackingEvent(VPVideoActivity.this, linearAd, Tracking.Event.Unmute, playerView.getCurrentPosition());
					break;
				default:
					break;
				}
			}
			
			@Override
			public void onTitleAdjusted(PlayerView playerView, int title) {
			}
			
			@Override
			public void onPlayStart(PlayerView playerView, boolean fromStart) {
				VPLog.d(TAG, "playerView onPlayStart");
				// Cleared so that a replay has to reach the final second again before it counts as
				// completed.
				almostCompletedWatching = false;
				
				playerView.updateButtonState();
				if(fromStart) {
					VastUtils.sendTrackingEvent(VPVideoActivity.this, linearAd, Tracking.Event.Start, playerView.getCurrentPosition());
				} else {
					VastUtils.sendTrackingEvent(VPVideoActivity.this, linearAd, Tracking.Event.Rewind, playerView.getCurrentPosition());
				}
			}
			
			@Override
			public void onPlayReady(PlayerView playerView, boolean playing) {
				VPLog.d(TAG, "playerView onPlayReady");
				// The start is held back once completedWatching has blocked autoplay for a VAST
				// ad.
				if(!playerView.getAutoplayBlocked()) {
					playerView.start();
				}
			}
			
			@Override
			public void onPlayResume(PlayerView playerView) {
				VPLog.d(TAG, "playerView onPlayResume");
				playerView.updateButtonState();
				VastUtils.sendTrackingEvent(VPVideoActivity.this, linearAd, Tracking.Event.Resume, playerView.getCurrentPosition());
			}
			
			@Override
			public void onPlayStop(PlayerView playerView) {
			}
			
			@Override
			public void onPlayDone(PlayerView playerView) {
				VPLog.d(TAG, "onPlayDone : currentPosition = " + playerView.getCurrentPosition());
				// Gives the linear ad a final progress check with zero position and duration when
				// playback ends.
				if(linearAd != null) {
					linearAd.checkVideoPlayingRate(VPVideoActivity.this, 0, 0);
				}
				
				// Reaching onPlayDone is not enough by itself: without the near-end flag the video
				// is reported as canceled with reason 3. The activity finishes in both cases.
				if(almostCompletedWatching) {
					completedWatching();
				} else {
					VPLog.v(TAG, "video not completed because it's canceled during play due to unknown reason");
					notifyCanceled(videoInfo, 3);
				}
				
				finish();
			}
			
			@Override
			public void onPlayError(PlayerView playerView, Exception e) {
				// Reports the cancel with reason 3 and sends the VAST error URI with code 0. The
				// activity is not finished here.
				notifyCanceled(videoInfo, 3);
				
				if(videoInfo != null) {
					VastUtils.sendTrackingError(VPVideoActivity.this, videoInfo.vastErrorUri, 0, playerView.getCurrentPosition());
				}
			}
			
			@Override
			public void onPlayClickThrough(PlayerView playerView) {
				clickThrough();
			}
			
			@Override
			public void onPlayClick(PlayerView playerView) {
			}
			
			@Override
			public void onPlayRate(PlayerView playerView, int currentPosition, int duration) {
				playerView.updateTimerView(currentPosition, duration);
				if(linearAd != null) {
					linearAd.checkVideoPlayingRate(VPVideoActivity.this, currentPosition, duration);
				}
				
				// Example: with duration 30000 and position 29200 the gap is 800, which is under
				// 1000, so the flag is set. At position 28900 the gap is 1100 and the flag stays
				// unset. A negative, unknown duration never sets it.
				if(duration >= 0 && duration - currentPosition < 1000) {
					almostCompletedWatching = true;
				}
			}
			
			@Override
			public void onPlayPause(PlayerView playerView) {
				VPLog.d(TAG, "playerView onPlayPause");
				playerView.updateButtonState();
				VastUtils.sendTrackingEvent(VPVideoActivity.this, linearAd, Tracking.Event.Pause, playerView.getCurrentPosition());
			}
			
			@Override
			public void onPlayToggleExpand(PlayerView playerView) {
				// Toggling expand is treated as leaving the full-screen view. Collapse is tracked,
				// then the video completes or aborts, then the activity finishes.
				if(playerView != null) {
					VastUtils.sendTrackingEvent(VPVideoActivity.this, linearAd, Tracking.Event.Collapse, playerView.getCurrentPosition());
				}
				if(almostCompletedWatching) {
					completedWatching();
				} else {
					int duration = playerView != null ? playerView.getDuration() : -1;
					int currentPosition = playerView != null ? playerView.getCurrentPosition() : 0;
					abortedWatching(currentPosition, duration);
				}
				finish();
			}
			
			@Override
			public void onPlayResized(PlayerView playerView, int width, int height) {
			}
			
			@Override
			public void onCloseView(PlayerView playerView) {
				VastUtils.sendTrackingEvent(VPVideoActivity.this, linearAd, Tracking.Event.Close, playerView.getCurrentPosition());
			}
		});
		
		// CreativeView is sent once per player setup, at position 0.
		VastUtils.sendTrackingEvent(VPVideoActivity.this, linearAd, Tracking.Event.CreativeView, 0);
	}
	
	/**
	 * Holds the listeners and the context only through weak references, so the pending metadata
	 * does not keep them alive. FLAG_ACTIVITY_NEW_TASK is added because starting an activity from
	 * a non-activity context requires it.
	 */
	public static void invoke(Context context, String placement, LinearAd linearAd, VideoAd videoAd, PlayerView playerView, VideoAdListener listener, VPAdView.VideoListener videoDisplayListener) {
		VideoInterstitialInfo metadata = new VideoInterstitialInfo();
		metadata.videoAdListenerRef = new WeakReference<VideoAdListener>(listener);
		if(videoDisplayListener != null) {
			metadata.videoDisplayListenerRef = new WeakReference<VPAdView.VideoListener>(videoDisplayListener);
		}
		metadata.contextFromRef = new WeakReference<Context>(context);
		metadata.placement = placement;
		metadata.linearAd = linearAd;
		if(videoAd != null) {
			metadata.vastAdId = videoAd.id;
			metadata.vastErrorUri = videoAd.errorUri;
		}
		metadata.playerView = playerView;
		if(linearAd != null) {
			// A linear ad with downloadable throughs makes the full-screen button say "get app"
			// instead of "learn more".
			metadata.isDownload = !linearAd.downloadableThroughs.isEmpty();
		}
		
		int metadataIndex = ActivityMetadataManager.putMetadata(VPVideoActivity.class, metadata);
		
		Intent intent = new Intent(context, VPVideoActivity.class);
		intent.putExtra(PARAM_METADATA_INDEX, metadataIndex);
		if(!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
	
	private boolean isFullscreenButtonLayout() {
		// Masks out the full-screen bits of the SDK's player layout and checks whether they select
		// the landing-button variant.
		return (ElbeLor.getInstance().getVideoPlayerLayout() & VideoPlayerLayout.FULLSCREEN_LAYOUT_MASK) == VideoPlayerLayout.FULLSCREEN_LANDING_BUTTON;
	}
	
	/**
	 * Static so validateAndInvoke can report failures before any activity exists. Reasons used
	 * here: 1 for no network or a failed request, 2 for a missing or rejected validation, 3 for
	 * playback that ended early or errored. VAST videos are not reported through this path.
	 */
	private static void notifyCanceled(VideoInterstitialInfo videoInfo, int reason) {
		if(videoInfo != null && videoInfo.linearAd == null) {
			VPLog.cp(TAG, "video canceled - reason : " + reason);
			Activity interstitialActivity = null;
			if(videoInfo.contextFromRef != null && videoInfo.contextFromRef.get() instanceof Activity) {
				interstitialActivity = (Activity) videoInfo.contextFromRef.get();
			}
			
			if(videoInfo.videoDisplayListenerRef != null && videoInfo.videoDisplayListenerRef.get() != null) {
				videoInfo.videoDisplayListenerRef.get().onVideoError(videoInfo.vastAdId, null, reason);
			}
			
			if(getListener(videoInfo) != null) {
				getListener(videoInfo).onCanceled(videoInfo.placement, interstitialActivity, reason);
			}
			
			callbackToInterstitial(videoInfo, "cancel", 0, 0, null);
			
			VideoActivityClosingHandler videoActivityClosingHandler = ElbeLor.getInstance().getVideoActivityClosingHandler();
			final Activity _interstitialActivity = interstitialActivity;
			final BeforeClosingHandler beforeClosingHandler = new BeforeClosingHandler(interstitialActivity, new Runnable() {
				@Override
				public void run() {
					removeInterstitial(_interstitialActivity);
				}
			});
			
			if(videoActivityClosingHandler != null) {
				// Unlike the complete and abort paths, the closing handler receives an empty
				// content sequence here.
				videoActivityClosingHandler.handleClosing(videoInfo.placement, "", CLOSE_STATUS_CANCEL, beforeClosingHandler);
				
			} else if(videoInfo.closeOnCancel) {
				beforeClosingHandler.continueClosing();
			}
		}
	}
	
	/**
	 * A native interstitial is finished directly and the web interstitial is closed through
	 * executeClose. Any other context, or null, is left alone.
	 */
	private static void removeInterstitial(Context interstitialActivity) {
		if(interstitialActivity != null && interstitialActivity instanceof VPNativeInterstitialActivity) {
			VPLog.d(TAG, "finishing VPNativeInterstitialActivity");
			((VPNativeInterstitialActivity) interstitialActivity).finish();
			
		} else if(interstitialActivity != null && interstitialActivity instanceof VPInterstitialActivity) {
			VPLog.d(TAG, "finishing VPInterstitialActivity");
			((VPInterstitialActivity) interstitialActivity).executeClose();
		}
	}
	
	/**
	 * Ignored while another validated launch is pending or showing. The network check and
	 * validation run inside the BeforeOpeningHandler callback, so an app-supplied opening handler
	 * can delay or cancel them.
	 */
	public static void validateAndInvoke(final Context context, final VideoInterstitialInfo videoInfo, final String contentSeq) {
		if(!activityPresented) {
			activityPresented = true;
			
			VideoActivityOpeningHandler videoActivityOpeningHandler = ElbeLor.getInstance().getVideoActivityOpeningHandler();
			BeforeOpeningHandler beforeOpeningHandler = new BeforeOpeningHandler(new Runnable() {
				@Override
				public void run() {
					if(!NetworkInfo.isConnected()) {
						activityPresented = false;
						notifyCanceled(videoInfo, 1);
						
					} else {
						// Only a body equal to "true", ignoring case, opens the video. Every other
						// outcome clears the flag and reports a cancel.
						ApiManager.getInstance().getAdValidationAsync(contentSeq, new ResponseSimpleListener() {
							@Override
							public void onSuccess(IVPHttpClient ivpHttpClient, Response response) {
								try {
									String result = null;
									try {
										result = response.getBodyString();
									} catch (IOException ignore) {}
									
									// An unreadable body leaves result null and is treated as a
									// rejected validation, reason 2.
									if(result == null) {
										activityPresented = false;
										notifyCanceled(videoInfo, 2);
										
									} else if(!"true".equalsIgnoreCase(result)) {
										// give nothing
										activityPresented = false;
										notifyCanceled(videoInfo, 2);
										return;
									} else {
										// Metadata is parked only after validation succeeds, so a
										// rejected video leaves no entry behind.
										int metadataIndex = ActivityMetadataManager.putMetadata(VPVideoActivity.class, videoInfo);
										
										Intent intent = new Intent(context, VPVideoActivity.class);
										intent.putExtra(PARAM_METADATA_INDEX, metadataIndex);
										context.startActivity(intent);
									}
								} catch (Exception e) {
									// Unexpected failures clear the guard and are reported, but no
									// cancel reaches the listeners.
									activityPresented = false;
									VPExceptionHandler.report(e);
								}
							}
							
							@Override
							public void onFail(IVPHttpClient ivpHttpClient, Response error) {
								activityPresented = false;
								notifyCanceled(videoInfo, 1);
							}
						});
					}
				}
			});
			
			if(videoActivityOpeningHandler == null) {
				beforeOpeningHandler.continueOpeningVideo();
				
			} else {
				videoActivityOpeningHandler.handleOpening(videoInfo.placement, beforeOpeningHandler);
			}
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// Suppresses the exit animation. onCreate does the same for the entry animation.
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored entirely while the player reports that closing is blocked.
		if(playerView != null && playerView.isClosingBlocked()) {
			// do nothing
		} else {
			// The activity is finished first, and the outcome is reported afterwards using the
			// near-end flag.
			super.onBackPressed();
			if(almostCompletedWatching) {
				completedWatching();
			} else {
				int duration = playerView != null ? playerView.getDuration() : -1;
				int currentPosition = playerView != null ? playerView.getCurrentPosition() : 0;
				abortedWatching(currentPosition, duration);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate so that nothing is set up when the signature check fails.
		verifyAppSignature();
		
		super.onCreate(savedInstanceState);
		
		// Without usable launch parameters the activity closes at once and shows nothing.
		if(!initParams()) {
			finish();
			return;
		}
		
		// requestWindowFeature must come before setContentView, which is called further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		//Set orientation
		if(!SdkUtils.isActivityOrientationChangable(this)) {
			// When the activity cannot change orientation, the current orientation is locked and
			// rotationLocked is recorded so the player rotates its content. Otherwise a lock is
			// applied only to a non-VAST video already marked rotationLocked.
			if(Build.VERSION.SDK_INT >= 18) {
				this.setRequestedOrientation(14 /*ActivityInfo.SCREEN_ORIENTATION_LOCKED*/);
			} else {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			}
			if(videoInfo != null) {
				videoInfo.rotationLocked = true;
			}
		} else {
			if(linearAd == null && videoInfo != null && videoInfo.rotationLocked) {
				if(Build.VERSION.SDK_INT >= 18) {
					this.setRequestedOrientation(14 /*ActivityInfo.SCREEN_ORIENTATION_LOCKED*/);
				} else {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
				}
			}
		}
		
		rootView = new FrameLayout(this);
		rootView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		rootView.setBackgroundColor(Color.BLACK);
		setContentView(rootView);
		
		if(videoInfo != null) {
			// Reuses the PlayerView handed over through the metadata when there is one;
			// initPlayerView decides whether it is kept.
			playerView = videoInfo.playerView;
		}
		
		initPlayerView();
		
		// In the landing-button layout the player's title view is hidden. A button is added for
		// VAST ads, or for unrotated videos that have a landing URL.
		if(isFullscreenButtonLayout()) {
			playerView.setViewForTitleVisible(false);
			
			if((linearAd != null || (videoInfo != null && !videoInfo.rotationLocked && StringUtils.isNotEmpty(videoInfo.landingUrl)))) {
				Button fullscreenButton = new Button(this);
				if(videoInfo != null && videoInfo.isDownload) {
					fullscreenButton.setText(LocaleMap.GET_APP.getLocalizedMessage(this));
				} else {
					fullscreenButton.setText(LocaleMap.LEARN_MORE.getLocalizedMessage(this));
				}
				
				fullscreenButton.setTextColor(Color.WHITE);
				fullscreenButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				int paddingHorizontal = DipUtils.convertDipToPixel(12);
				int paddingVertical = DipUtils.convertDipToPixel(6);
				fullscreenButton.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
				Drawable drawable = EmbededBitmapDrawableUtil.getEmbededDrawable(this, "sdk_video_button.9");
				if(Build.VERSION.SDK_INT >= 16) {
					fullscreenButton.setBackground(drawable);
				} else {
					fullscreenButton.setBackgroundDrawable(drawable);
				}
				
				fullscreenButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clickThrough();
					}
				});
				
				FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT,
						Gravity.RIGHT | Gravity.TOP);
				buttonParams.topMargin = DipUtils.convertDipToPixel(6);
				buttonParams.rightMargin = DipUtils.convertDipToPixel(6);
				
				rootView.addView(fullscreenButton, buttonParams);
			}
		}
		
		// A video URL is loaded only when one is set.
		if(videoInfo != null && StringUtils.isNotEmpty(videoInfo.videoUrl)) {
			VPLog.d(TAG, "loading video : " + videoInfo.videoUrl);
			playerView.load(videoInfo.videoUrl);
		}
		
		overridePendingTransition(0, 0);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Restores the title view and detaches the player from this root so that a reused
		// PlayerView is not left inside a destroyed layout.
		if(playerView != null) {
			if(isFullscreenButtonLayout()) {
				playerView.setViewForTitleVisible(true);
			}
			if(playerView.getParent() == rootView) {
				rootView.removeView(playerView);
			}
		}
		// Allows the next validated launch.
		activityPresented = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-attaches the player when it has been detached; otherwise it resumes paused playback
		// unless autoplay is blocked.
		if(playerView != null && playerView.getParent() == null) {
			rootView.addView(playerView);
			
		} else if(playerView != null && playerView.isInPausedState() && !playerView.getAutoplayBlocked()) {
			playerView.resume();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Forwards the activity lifecycle to the SDK singleton; onStop does the same.
		ElbeLor.getInstance().onStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		ElbeLor.getInstance().onStop(this);
	}
	
	/**
	 * Given to the app's closing handler. continueClosing runs the removal of the launching
	 * interstitial, and getInterstitialActivity returns null when the launching context was not an
	 * Activity.
	 */
	public static class BeforeClosingHandler {
		private Activity activity;
		private Runnable callback;
		
		private BeforeClosingHandler(Activity activity, Runnable callback) {
			this.activity = activity;
			this.callback = callback;
		}
		public void continueClosing() {
			if(callback != null) {
				callback.run();
			}
		}
		public Activity getInterstitialActivity() {
			return activity;
		}
	}
	
	/**
	 * Given to the app's opening handler, which either continues with the network check and
	 * validation or cancels the launch.
	 */
	public static class BeforeOpeningHandler {
		private Runnable callback;
		private BeforeOpeningHandler(Runnable callback) {
			this.callback = callback;
		}
		public void cancelOpeningVideo() {
			// Cancelling only clears the launch guard; no listener is notified.
			activityPresented = false;
		}
		public void continueOpeningVideo() {
			if(callback != null) {
				callback.run();
			}
		}
	}
}
