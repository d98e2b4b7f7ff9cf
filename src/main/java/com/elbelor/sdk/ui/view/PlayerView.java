/*
 * A FrameLayout video player that plays a URL or local path through a MediaPlayer onto a
 * TextureView (when the base context is a hardware-accelerated Activity window) or a SurfaceView,
 * and draws a control bar, title bar, close or skip button, a ready-to-start overlay and a
 * completion overlay on top. load() stores the URL and calls startVideo(), which builds the player
 * only once a surface exists; the surface callbacks rebuild or reattach it, and onPrepared moves
 * to STATE_PREPARED and notifies listeners, who then call start() or resume(). While playing, a
 * 100 ms polling job reports position and duration through onPlayRate and detects stalls,
 * resetting or failing the player. The fields currentState, mp, savedCurrentPosition and canToggle
 * are shared by these paths. The setters for rotation, close, expand and skip options must be
 * called before initControls(), which builds every control once; the theme default maps are static
 * caches keyed by the progress layout bits.
 */
package com.elbelor.sdk.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.RectShape;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elbelor.sdk.LocaleMap;
import com.elbelor.sdk.ElbeLor;
import com.elbelor.sdk.VideoPlayerColor;
import com.elbelor.sdk.VideoPlayerDimension;
import com.elbelor.sdk.VideoPlayerDrawable;
import com.elbelor.sdk.VideoPlayerLayout;
import com.elbelor.sdk.ui.view.drawable.EmbededBitmapDrawableUtil;
import com.elbelor.sdk.ui.view.drawable.VideoPlayerDrawableUtils;
import com.elbelor.sdk.util.DipUtils;
import com.elbelor.sdk.util.ImageUtils;
import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayerView extends FrameLayout implements MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, View.OnClickListener {
	private static final String TAG = PlayerView.class.getSimpleName();
	/**
	 * Returned by the audio focus listener's toString(), giving that listener a fixed string
	 * identity.
	 */
	private static final String AUDIO_LISTENER_ID = PlayerView.class.getSimpleName() + ".OnAudioFocusChangeListener";

	/**
	 * Callbacks raised by the view; every call loops over playerListeners in the order the
	 * listeners were added.
	 */
	public interface PlayerListener {
		/**
		 * ringerMode is AudioManager.getRingerMode(), read each time the volume-change broadcast
		 * arrives.
		 */
		void onAudioStatus(final PlayerView playerView, final int ringerMode);

		/**
		 * Reports the pixel size given to surfaceBase, and only when changeVideoSize actually
		 * changed its layout params.
		 */
		void onPlayResized(final PlayerView playerView, final int width, final int height);

		/**
		 * isInitialStart is true until the first start() after load() has notified its listeners.
		 */
		void onPlayStart(final PlayerView playerView, final boolean isInitialStart);

		/**
		 * isInitialPrepare is true only for the first prepare after load(); a re-prepare after a
		 * stall reset reports false.
		 */
		void onPlayReady(final PlayerView playerView, final boolean isInitialPrepare);

		void onPlayDone(final PlayerView playerView);

		void onPlayPause(final PlayerView playerView);

		void onPlayResume(final PlayerView playerView);

		void onPlayStop(final PlayerView playerView);

		void onPlayClickThrough(final PlayerView playerView);

		void onPlayError(final PlayerView playerView, final Exception e);

		void onPlayClick(final PlayerView playerView);

		void onPlayToggleExpand(final PlayerView playerView);

		/**
		 * Called from the polling job about every 100 ms with the position and the duration in
		 * milliseconds, the duration possibly replaced by the meta duration.
		 */
		void onPlayRate(final PlayerView playerView, final int position, final int duration);

		/**
		 * height is surfaceBase's top plus the control bar height; it is sent only when
		 * rotatedAngle is 0.
		 */
		void onControlAdjusted(final PlayerView playerView, final int height);

		/**
		 * Same rule as onControlAdjusted, measured from the title bar.
		 */
		void onTitleAdjusted(PlayerView playerView, int height);

		void onCloseView(PlayerView playerView);
	}

	/**
	 * Player states: IDLE, then PREPARING after prepareAsync, PREPARED in onPrepared, PLAYING
	 * after start or resume, PAUSED after pause, PLAYBACK_COMPLETED in onCompletion; ERROR is set
	 * when setup, a stall reset or a stalled start fails.
	 */
	public static final int STATE_ERROR = -1;
	public static final int STATE_IDLE = 0;
	public static final int STATE_PREPARING = 1;
	public static final int STATE_PREPARED = 2;
	public static final int STATE_PLAYING = 3;
	public static final int STATE_PAUSED = 4;
	public static final int STATE_PLAYBACK_COMPLETED = 5;

	/**
	 * View id set on the title TextView so setTitle can find it inside viewForTitle with
	 * findViewById.
	 */
	private static final int TITLE_TEXT_ID = 1302;
	/**
	 * The default theme maps are shared by every instance; each latest*Layout value holds the
	 * progress layout bits the map was built for, and -1 makes the first call build it.
	 */
	private static int latestDrawablesLayout = -1;
	private static Map<VideoPlayerDrawable, Drawable> defaultDrawables = null;

	private static int latestColorsLayout = -1;
	private static Map<VideoPlayerColor, Integer> defaultColors = null;

	private static int latestDimensionsLayout = -1;
	private static Map<VideoPlayerDimension, Number> defaultDimensions = null;
	/**
	 * Source size from onVideoSizeChanged or setPreferredSize; when the view is neither scalable
	 * nor expanding, changeVideoSize treats it as dp.
	 */
	private int videoWidth;
	private int videoHeight;
	/**
	 * View size recorded by the last changeVideoSize, compared in onLayout to skip recomputing
	 * when nothing changed.
	 */
	private int playerWidth;
	private int playerHeight;
	private SurfaceHolder surfaceHolder;
	private SurfaceTexture surfaceTexture;
	private SurfaceView surfaceView;
	private TextureView textureView;
	private boolean isInitialPrepare;
	private boolean isInitialStart;
	/**
	 * Surface wrapping the TextureView's SurfaceTexture; a new one is created on each attach and
	 * the old one is released first.
	 */
	private Surface textureHolder;
	/**
	 * When true, a destroyed surface only pauses the player and a new surface reattaches and
	 * resumes it; when false, destruction releases the player and a new surface reloads the URL.
	 */
	private boolean preventSurfaceManaging;
	/**
	 * Set when the user pauses or a start stalls; while set, screen-on, unlock and surface
	 * reattach do not resume playback.
	 */
	private boolean isAutoplayBlocked;
	/**
	 * Set by setPreferredSize so onVideoSizeChanged keeps the preferred size instead of the
	 * decoder's size.
	 */
	private boolean isSizePreferred;
	private boolean isExpanding;
	/**
	 * true fits the surface inside the view keeping the aspect ratio; false sizes it from the
	 * video dimensions as dp, unless isExpanding.
	 */
	private boolean isScalable = true;
	/**
	 * The four overlay containers are created lazily and tracked so they are built only once or
	 * replaced in place.
	 */
	private ViewGroup viewOnReadyToStart;
	private ViewGroup viewOnComplete;
	private ViewGroup viewForControls;
	private ViewGroup viewForTitle;
	private ViewGroup surfaceBase;
	private ViewGroup closeButton;
	private AudioManager.OnAudioFocusChangeListener focusChangeListener;
	/**
	 * Set when the ready overlay's play button is tapped before preparation finishes; the next
	 * showViewOnReadyToStart(false) consumes it.
	 */
	private boolean playOnReady = false;
	/**
	 * Volume control stream of the Activity saved in surfaceCreated and put back in
	 * surfaceDestroyed.
	 */
	private int backupVolumeControl = Integer.MIN_VALUE;
	private BroadcastReceiver screenReceiver;
	private BroadcastReceiver audioStatusReceiver;
	/**
	 * Count of 100 ms ticks with an unchanged position while playing; -1 turns counting off and
	 * the counter stays at -1 until resume() sets it to 0.
	 */
	private int stallTicks = -1;
	/**
	 * Duration and position recorded by the polling job only in a playback state, so the getters
	 * keep the last values after the player stops; -1 means no duration seen yet.
	 */
	private int savedDuration = -1;
	/**
	 * Also written by surfaceDestroyed; 0 makes continuePlayingFromReady start from the beginning,
	 * any other value makes it resume.
	 */
	private int savedCurrentPosition = 0;
	/**
	 * Duration supplied from outside; it replaces the player's duration when that is missing or
	 * differs by more than 1500 ms.
	 */
	private int metaDuration = -1;
	private List<PlayerListener> playerListeners = new ArrayList<PlayerListener>();
	private int currentState = STATE_IDLE;
	private MediaPlayer mp;
	private String videoUrl;
	private String videoTitle;
	private boolean muted;
	private Bitmap savedDrawingCache;
	/**
	 * Focus gain hint passed to requestAudioFocus; read only when a new focus listener is created.
	 */
	private int audioTransparency = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
	private Handler animatingControlsHandler = null;
	private Handler hidingControlsHandler = null;
	/**
	 * false while a show or hide transition runs; transitControls and the control buttons ignore
	 * taps until a delayed handler sets it back.
	 */
	private boolean canToggle = true;
	private boolean areControlsDisplayed = false;
	/**
	 * Seek requested before the player reached a playback state, applied once in onPrepared.
	 */
	private int seekWhenPrepared;
	private ImageButton expandButton;
	private ImageButton muteButton;
	private ImageButton playButton;
	private TextView totalTimeView;
	private TextView elapsedTimeView;
	private TextView timerView;
	private View progressView;
	/**
	 * Seconds before skipping is allowed, or -1 for none; lastCountdown is the last value written
	 * on the skip button, 0 until the first update.
	 */
	private int skipCountdown = -1;
	private int lastCountdown = 0;
	/**
	 * Fractions from 0 to 1 drawn by setTimerDrawable; lastBufferedRate comes from
	 * onBufferingUpdate.
	 */
	private float lastPlayedRate = 0;
	private float lastBufferedRate = 0;
	private boolean showCloseButton;
	private boolean showExpandButton;
	private boolean showDownloadIcon;
	/**
	 * Rotation in degrees applied to the controls when they are built; the layout switches handle
	 * 90, 180 and 270 and treat other values as 0.
	 */
	private int rotatedAngle;
	/**
	 * Single-thread scheduler for the polling job; replaced on each startTimerUpdateJob and set to
	 * null when shut down.
	 */
	private ScheduledThreadPoolExecutor executor;


	public PlayerView(final Context context) {
		super(context);
		init();
	}

	public PlayerView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * The supplied player is stored before init(), but startVideo() begins with stop(), which
	 * stops and releases whatever player mp holds, including this one.
	 */
	public PlayerView(final Context context, final AttributeSet attrs, final PlayerListener playerListener,
					  final MediaPlayer externalMediaPlayer) {
		super(context, attrs);
		mp = externalMediaPlayer;
		init();
		if (playerListener != null) {
			playerListeners.add(playerListener);
		}
	}

	public PlayerView(final Context context, final PlayerListener playerListener) {
		super(context);
		init();
		if (playerListener != null) {
			playerListeners.add(playerListener);
		}
	}

	/**
	 * The arguments serve only for the zero check, which skips work before the video size is
	 * known; the sizes are computed from the fields, which every caller passes.
	 */
	private void changeVideoSize(final int width, final int height) {
		if (width == 0 || height == 0) {
			return;
		}

		playerWidth = getWidth();
		playerHeight = getHeight();

		float videoAspectRatio = videoWidth / (float)videoHeight;
		float screenAspectRatio = playerWidth / (float)playerHeight;

		ViewGroup.LayoutParams lp = getLayoutParams();
		int surfaceWidthFixed;
		int surfaceHeightFixed;

		// Fit branch: a video wider than the view, or a wrap-content height, fits the width;
		// otherwise it fits the height. Example: 1280x720 in a 1080x1080 view gives scale
		// 1080/1280 = 0.84375 and a 1080x607 surface; 720x1280 in a 1080x600 view gives scale
		// 600/1280 = 0.46875 and 337x600.
		if (isScalable || isExpanding) {
			if (videoAspectRatio > screenAspectRatio
					|| (lp != null && lp.height == LayoutParams.WRAP_CONTENT)) {
				float scale = playerWidth / (float) videoWidth;

				surfaceWidthFixed = (int) (videoWidth * scale);
				surfaceHeightFixed = (int) (videoHeight * scale);
			} else {
				float scale = playerHeight / (float) videoHeight;

				surfaceWidthFixed = (int) (videoWidth * scale);
				surfaceHeightFixed = (int) (videoHeight * scale);
			}
		} else {
			// Not scalable and not expanding: the video size is taken as dp, so 320x180 becomes
			// 640x360 at a density of 2.
			surfaceWidthFixed = DipUtils.convertDipToPixel(videoWidth);
			surfaceHeightFixed = DipUtils.convertDipToPixel(videoHeight);
		}

		if (surfaceBase != null) {
			ViewGroup.LayoutParams slp = surfaceBase.getLayoutParams();

			// Layout params and the listener call change only on a real size difference, so the
			// onLayout pass that follows does not loop.
			if (slp.width != surfaceWidthFixed || slp.height != surfaceHeightFixed) {
				slp.width = surfaceWidthFixed;
				slp.height = surfaceHeightFixed;
				surfaceBase.setLayoutParams(slp);

				for (PlayerListener listener : playerListeners) {
					listener.onPlayResized(this, surfaceWidthFixed, surfaceHeightFixed);
				}
			}
		}
	}

	/**
	 * Builds the top-corner container once: a close image button when showCloseButton is set,
	 * otherwise a countdown skip button when skipCountdown is positive. initControls calls this
	 * only when showCloseButton is set or skipCountdown is at least 0, and setSkipCountdown keeps
	 * skipCountdown at -1 or above 0, so one branch adds the child that rotateView reads. Both
	 * buttons only raise onPlayToggleExpand, and only while isExpanding.
	 */
	@SuppressLint("RtlHardcoded")
	private void drawCloseButton() {
		if (closeButton == null) {
			ViewGroup vg;

			vg = new RotatableLayout(getContext());

			if (showCloseButton) {
				// Close 버튼
				View content;
				Drawable close = ElbeLor.getInstance().getVideoPlayerDrawable(VideoPlayerDrawable.Close);
				ImageButton fullCloseButton = new ImageButton(getContext());
				fullCloseButton.setBackgroundColor(Color.TRANSPARENT);
				int closePadding = DipUtils.convertDipToPixel(10);
				fullCloseButton.setPadding(closePadding, closePadding, closePadding, closePadding);
				fullCloseButton.setImageDrawable(close);

				content = fullCloseButton;

				fullCloseButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						if (!canToggle) {
							return;
						}

						if (isExpanding) {
							for (PlayerListener listener : playerListeners) {
								listener.onPlayToggleExpand(PlayerView.this);
							}
						}
					}
				});
				vg.addView(content, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			} else if (skipCountdown > 0) {
				Button cl = new Button(getContext());

				// The localized template is formatted with the seconds left; updateTimerView
				// rewrites this text as playback advances.
				cl.setText(String.format(Locale.getDefault(), LocaleMap.SKIP_AFTER.getLocalizedMessage(getContext()), skipCountdown));
				cl.setTextColor(0xFFA0A0A0);
				cl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				int padding = DipUtils.convertDipToPixel(12);
				int paddingV = DipUtils.convertDipToPixel(6);
				cl.setPadding(padding, paddingV, padding, paddingV);

				Drawable original = EmbededBitmapDrawableUtil.getEmbededDrawable(getContext(), "sdk_video_gray_button.9");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					cl.setBackground(original);
				} else {
					cl.setBackgroundDrawable(original);
				}

				cl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// The skip button ignores taps while isClosingBlocked() reports the
						// countdown is still running.
						if (!canToggle || isClosingBlocked()) {
							return;
						}

						if (isExpanding) {
							for (PlayerListener listener : playerListeners) {
								listener.onPlayToggleExpand(PlayerView.this);
							}
						}
					}
				});

				// The width is measured from a sample of the same digit count so the button keeps
				// its width as the count falls; a countdown of 15 is measured as 88, and the text
				// width plus the side padding, rounded up, sets the layout width.
				float textWidth = getPreferredCloseButtonWidth(cl);
				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams((int)Math.ceil(textWidth + 0.5f) + padding * 2, LayoutParams.WRAP_CONTENT);
				flp.leftMargin = DipUtils.convertDipToPixel(2);
				flp.topMargin = flp.leftMargin;
				flp.rightMargin = flp.leftMargin;
				flp.bottomMargin = flp.leftMargin;
				flp.gravity = Gravity.CENTER;

				vg.addView(cl, flp);
			}

            // Rotates the button inside its RotatableLayout so that layout can rotate it before
            // API 11.
            rotateView(vg.getChildAt(0));

			closeButton = vg;

			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The container sits in the corner that matches rotatedAngle within viewForControls.
			flp.gravity = getCloseButtonLayoutGravity();
			viewForControls.addView(vg, flp);
		}
	}

	@SuppressLint("RtlHardcoded")
	private void drawExpandButton(final FrameLayout parentLayout) {
		if (expandButton == null) {
			Drawable expand = ElbeLor.getInstance().getVideoPlayerDrawable(VideoPlayerDrawable.Expand);
			Drawable collapse = ElbeLor.getInstance().getVideoPlayerDrawable(VideoPlayerDrawable.Collapse);
			StateListDrawable listDrawable = new StateListDrawable();

			listDrawable.addState(new int[] { android.R.attr.state_selected }, collapse);
			listDrawable.addState(StateSet.WILD_CARD, expand);

			expandButton = new ImageButton(getContext());
			expandButton.setBackgroundColor(Color.TRANSPARENT);
			expandButton.setImageDrawable(listDrawable);
			expandButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (!canToggle) {
						return;
					}

					// Each control tap restarts the 3 second auto-hide timer so the controls stay
					// up while in use.
					scheduleHidingControlsTask();
					for (PlayerListener listener : playerListeners) {
						listener.onPlayToggleExpand(PlayerView.this);
					}
				}
			});

			int buttonMargin = ElbeLor.getInstance().getVideoPlayerDimension(VideoPlayerDimension.ExpandButtonMargin).intValue();
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			flp.gravity = Gravity.CENTER;
			expandButton.setPadding(1, buttonMargin, buttonMargin, buttonMargin);
			parentLayout.addView(expandButton, flp);

			rotateView(expandButton);
		}
	}

	@SuppressLint("RtlHardcoded")
	private void drawMuteButton(final FrameLayout parentLayout) {
		if (muteButton == null) {
			Drawable unmute = ElbeLor.getInstance().getVideoPlayerDrawable(VideoPlayerDrawable.Unmute);
			Drawable mute = ElbeLor.getInstance().getVideoPlayerDrawable(VideoPlayerDrawable.Mute);
			StateListDrawable listDrawable = new StateListDrawable();

			listDrawable.addState(new int[] { android.R.attr.state_selected }, mute);
			listDrawable.addState(StateSet.WILD_CARD, unmute);

			muteButton = new ImageButton(getContext());
			muteButton.setBackgroundColor(Color.TRANSPARENT);

			int buttonMargin = ElbeLor.getInstance().getVideoPlayerDimension(VideoPlayerDimension.MuteButtonMargin).intValue();
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			flp.gravity = Gravity.CENTER;
			int layout = getProgressLayout();
			// Round layout, or layout 0, pads all four sides; bar layouts drop the left padding so
			// the button sits close to the timer.
			if (layout == VideoPlayerLayout.PROGRESS_ROUND || layout == 0) {
				muteButton.setPadding(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
			} else {
				muteButton.setPadding(0, buttonMargin, buttonMargin, buttonMargin);
			}
			muteButton.setImageDrawable(listDrawable);
			muteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (!canToggle) {
						return;
					}

					scheduleHidingControlsTask();
					// Toggles the volume first, then refreshes the selected image from the new
					// muted flag.
					setMuted(!isMuted());
					updateButtonState();
				}
			});
			parentLayout.addView(muteButton, flp);

			rotateView(muteButton);
		}
	}

	/**
	 * The play/pause button is added centered on surfaceBase rather than in the control bar, so
	 * transitControls shows and hides it separately; it starts GONE.
	 */
	private void drawPlayButton() {
		if (playButton == null) {
			Drawable playDrawable = ElbeLor.getInstance().getVideoPlayerDrawable(VideoPlayerDrawable.Play);
			Drawable pauseDrawable = ElbeLor.getInstance().getVideoPlayerDrawable(VideoPlayerDrawable.Pause);
			StateListDrawable listDrawable = new StateListDrawable();

			listDrawable.addState(new int[] { android.R.attr.state_selected }, pauseDrawable);
			listDrawable.addState(StateSet.WILD_CARD, playDrawable);

			playButton = new ImageButton(getContext());
			playButton.setBackgroundColor(Color.TRANSPARENT);
			playButton.setVisibility(View.GONE);

			RotatableLayout parentLayout = new RotatableLayout(getContext());
			parentLayout.addView(playButton, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			playButton.setImageDrawable(listDrawable);
			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (!canToggle) {
						return;
					}

					scheduleHidingControlsTask();
					// Playing: pause and block autoplay so screen-on or surface reattach won't
					// restart it. Prepared, paused or completed: resume(), which calls start() for
					// a completed player. No player in a playback state: hide the button, show the
					// spinner overlay and load again.
					if (isPlaying()) {
						setAutoplayBlocked(true);
						pause();
					} else if (isInPlaybackState()) {
						resume();
					} else {
						playButton.setVisibility(View.GONE);
						showViewOnReadyToStart(true);
						if (isInCompletedState()) {
							restart();
						} else {
							setAutoplayBlocked(false);
							startVideo();
						}
					}
				}
			});

			rotateView(playButton);

			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			flp.gravity = Gravity.CENTER;
			surfaceBase.addView(parentLayout, flp);
		}
	}

	/**
	 * Builds the time display once. Round layout, layout 0 or any rotation gives a single 28 dp
	 * circular countdown; bar layouts give elapsed and total texts plus a progress bar placed
	 * either inside controlParent or along the edge of the control frame.
	 */
	@SuppressLint("RtlHardcoded")
	private void drawTimer(FrameLayout parent1, FrameLayout parent2, ViewGroup controlParent) {
		if (elapsedTimeView != null || timerView != null) {
			return;
		}

		int complexUnit = ElbeLor.getInstance().getVideoPlayerDimension(VideoPlayerDimension.TimeTextUnit).intValue();
		float timeSize = ElbeLor.getInstance().getVideoPlayerDimension(VideoPlayerDimension.TimeTextSize).floatValue();
		int progressLayout = getProgressLayout();
		if (progressLayout == VideoPlayerLayout.PROGRESS_ROUND || progressLayout == 0) {
			int viewSize = DipUtils.convertDipToPixel(28);
			timerView = new TextView(getContext());
			lastPlayedRate = 0;
			setTimerDrawable();
			timerView.setText("");
			timerView.setTextColor(0xFFEEEEEE);
			timerView.setGravity(Gravity.CENTER);
			timerView.setTextSize(complexUnit, timeSize);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(viewSize, viewSize);
			int leftMargin = ElbeLor.getInstance().getVideoPlayerDimension(VideoPlayerDimension.TimeTextLeftMargin).intValue();
			int rightMargin = ElbeLor.getInstance().getVideoPlayerDimension(VideoPlayerDimension.TimeTextRightMargin).intValue();
			// Margins follow the rotation, so the left margin becomes the top margin at 90 degrees
			// and the right margin at 180.
			switch (rotatedAngle) {
				case 90:
					lp.topMargin = leftMargin;
					lp.bottomMargin = rightMargin;
					break;
				case 180:
					lp.rightMargin = leftMargin;
					lp.leftMargin = rightMargin;
					break;
				case 270:
					lp.bottomMargin = leftMargin;
					lp.topMargin = rightMargin;
					break;
				default:
					lp.leftMargin = leftMargin;
					lp.rightMargin = rightMargin;
					break;
			}
			lp.gravity = Gravity.CENTER;
			parent1.addView(timerView, lp);
			rotateView(timerView);
		} else {
			elapsedTimeView = new TextView(getContext());
			elapsedTimeView.setText("");
			elapsedTimeView.setTextColor(ElbeLor.getInstance().getVideoPlayerColor(VideoPlayerColor.ElapsedTimeText));
			elapsedTimeView.setGravity(Gravity.CENTER);
			elapsedTimeView.setTextSize(complexUnit, timeSize);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			int timePadding = ElbeLor.getInstance().getVideoPlayerDimension(VideoPlayerDimension.TimeTextLeftMargin).intValue();
			// The remaining-time layout adds 10 dp of right padding after the elapsed text.
			int radius = progressLayout == VideoPlayerLayout.PROGRESS_REMAINED ? DipUtils.convertDipToPixel(10) : DipUtils.convertDipToPixel(0);
			elapsedTimeView.setPadding(timePadding, 0, radius, 0);
			lp.gravity = Gravity.CENTER;
			parent1.addView(elapsedTimeView, lp);
			rotateView(elapsedTimeView);

			totalTimeView = new TextView(getContext());
			totalTimeView.setText("");
			totalTimeView.setTextColor(ElbeLor.getInstance().getVideoPlayerColor(VideoPlayerColor.TotalTimeText));
			totalTimeView.setGravity(Gravity.CENTER);
			totalTimeView.setTextSize(complexUnit, timeSize);
			lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			timePadding = ElbeLor.getInstance().getVideoPlayerDimension(VideoPlayerDimension.TimeTextRightMargin).intValue();
			totalTimeView.setPadding(0, 0, timePadding, 0);
			lp.gravity = Gravity.CENTER;
			parent2.addView(totalTimeView, lp);
			rotateView(totalTimeView);

			progressView = new View(getContext());

			int height = ElbeLor.getInstance().getVideoPlayerDimension(VideoPlayerDimension.ProgressbarHeight).intValue();
			LayoutParams lparam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
			// Total and remaining layouts put the bar in the weighted slot with a 10 dp gap toward
			// the side that follows it, rotated with the view; the underbar layout lays it across
			// the whole control frame on the edge matching the rotation.
			switch (progressLayout) {
				case VideoPlayerLayout.PROGRESS_TOTAL:
				case VideoPlayerLayout.PROGRESS_REMAINED: {
					switch (rotatedAngle) {
						case 90:
							lparam.bottomMargin = DipUtils.convertDipToPixel(10);
							lparam.gravity = Gravity.CENTER_HORIZONTAL;
							break;
						case 180:
							lparam.leftMargin = DipUtils.convertDipToPixel(10);
							lparam.gravity = Gravity.CENTER_VERTICAL;
							break;
						case 270:
							lparam.topMargin = DipUtils.convertDipToPixel(10);
							lparam.gravity = Gravity.CENTER_HORIZONTAL;
							break;
						default:
							lparam.rightMargin = DipUtils.convertDipToPixel(10);
							lparam.gravity = Gravity.CENTER_VERTICAL;
							break;
					}
					controlParent.addView(progressView, lparam);
					rotateView(progressView);
				}
				break;
				case VideoPlayerLayout.PROGRESS_UNDERBAR: {
					switch (rotatedAngle) {
						case 90:
							lparam.gravity = Gravity.LEFT;
							break;
						case 180:
							lparam.gravity = Gravity.TOP;
							break;
						case 270:
							lparam.gravity = Gravity.RIGHT;
							break;
						default:
							lparam.gravity = Gravity.BOTTOM;
							break;
					}
					viewForControls.addView(progressView, lparam);
					break;
				}
			}

			// Resets the rate and draws the empty bar and ring backgrounds.
			lastPlayedRate = 0;
			setTimerDrawable();
		}
	}

	@SuppressLint("RtlHardcoded")
	private void drawTitleView() {
		if (viewForTitle == null) {
			// 비디오 타이틀
			if (rotatedAngle != 0) {
				return;
			}

			PlayerControlLayout layout = new PlayerControlLayout(getContext());
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setBackgroundColor(ElbeLor.getInstance().getVideoPlayerColor(VideoPlayerColor.VendorTitleBackground));
			layout.setVisibility(INVISIBLE);

			TextView titleTextView = new TextView(getContext());
			titleTextView.setId(TITLE_TEXT_ID);
			titleTextView.setBackgroundColor(Color.TRANSPARENT);
			titleTextView.setTextColor(ElbeLor.getInstance().getVideoPlayerColor(VideoPlayerColor.VendorTitle));
			titleTextView.setTextSize(ElbeLor.getInstance().getVideoPlayerDimension(VideoPlayerDimension.TitleTextUnit).intValue(),
					ElbeLor.getInstance().getVideoPlayerDimension(VideoPlayerDimension.TitleTextSize).floatValue());
			titleTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					for (PlayerListener listener : playerListeners) {
						listener.onPlayClickThrough(PlayerView.this);
					}
				}
			});
			titleTextView.setText(videoTitle);

			// Title alignment comes from the title bits of the layout setting; unknown values
			// align left.
			switch (ElbeLor.getInstance().getVideoPlayerLayout() & VideoPlayerLayout.TITLE_LAYOUT_MASK) {
				case VideoPlayerLayout.TITLE_RIGHT:
					titleTextView.setGravity(Gravity.RIGHT);
					break;
				case VideoPlayerLayout.TITLE_CENTER:
					titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
					break;
				default:
					titleTextView.setGravity(Gravity.LEFT);
					break;
			}

			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			llp.weight = 1;
			llp.gravity = Gravity.CENTER;
			llp.leftMargin = ElbeLor.getInstance().getVideoPlayerDimension(VideoPlayerDimension.TitleTextLeftMargin).intValue();
			llp.rightMargin = ElbeLor.getInstance().getVideoPlayerDimension(VideoPlayerDimension.TitleTextRightMargin).intValue();
			layout.addView(titleTextView, llp);

			ImageButton launchButton = new ImageButton(getContext());
			launchButton.setBackgroundColor(Color.TRANSPARENT);

			// The launch icon shows Download when setTitle marked the target as an app, otherwise
			// Go.
			if (showDownloadIcon) {
				launchButton.setImageDrawable(ElbeLor.getInstance().getVideoPlayerDrawable(VideoPlayerDrawable.Download));
			} else {
				launchButton.setImageDrawable(ElbeLor.getInstance().getVideoPlayerDrawable(VideoPlayerDrawable.Go));
			}

			launchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					for (PlayerListener listener : playerListeners) {
						listener.onPlayClickThrough(PlayerView.this);
					}
				}
			});
			int launchButtonPadding = ElbeLor.getInstance().getVideoPlayerDimension(VideoPlayerDimension.LaunchButtonMargin).intValue();
			launchButton.setPadding(0, launchButtonPadding, launchButtonPadding, launchButtonPadding);

			LinearLayout.LayoutParams launchButtonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			launchButtonParams.gravity = Gravity.CENTER;
			layout.addView(launchButton, launchButtonParams);

			Drawable close = ElbeLor.getInstance().getVideoPlayerDrawable(VideoPlayerDrawable.Close);
			// When the close button is shown, the title bar stops 20 dp plus the close drawable's
			// bounds width short of the right edge so the two don't overlap.
			int rightMargin = showCloseButton ? DipUtils.convertDipToPixel(20) + close.getBounds().width() : 0;

			FrameLayout.LayoutParams titleLayout = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			titleLayout.setMargins(0, 0, rightMargin, 0);

			viewForTitle = layout;

			layout.layoutListener = new PlayerControlLayout.LayoutListener() {
				@Override
				public void onControlLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
					if (PlayerView.this.rotatedAngle == 0) {
						for (PlayerListener listener : playerListeners) {
							listener.onTitleAdjusted(PlayerView.this, surfaceBase.getTop() + bottom - top);
						}
					}
				}
			};

			// The title bar sits inside an extra FrameLayout; setViewForTitleVisible toggles this
			// wrapper while transitControls fades the bar itself, so both must be visible for the
			// title to show.
			FrameLayout layout2 = new FrameLayout(getContext());
			layout2.addView(layout, titleLayout);

			FrameLayout.LayoutParams top = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			top.gravity = Gravity.TOP;
			surfaceBase.addView(layout2, top);
		}
	}

	/**
	 * Requests focus only while no focus listener is held and returns whether that request was
	 * granted; with a listener already held it returns true without asking again.
	 * releaseBroadcastReceivers abandons focus and clears the listener.
	 */
	private boolean gainAudioFocus() {
		if (focusChangeListener == null) {
			AudioManager am = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
			focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
				@Override
				public void onAudioFocusChange(final int focusChange) {
				}

				@Override
				public String toString() {
					return AUDIO_LISTENER_ID;
				}
			};

			return am.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, audioTransparency) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		return true;
	}

	@SuppressLint("RtlHardcoded")
	private int getCloseButtonLayoutGravity() {
		int gravity;
		switch (rotatedAngle) {
			case 90:
				gravity = Gravity.BOTTOM | Gravity.RIGHT;
				break;
			case 180:
				gravity = Gravity.BOTTOM | Gravity.LEFT;
				break;
			case 270:
				gravity = Gravity.TOP | Gravity.LEFT;
				break;
			default:
				gravity = Gravity.TOP | Gravity.RIGHT;
		}

		return gravity;
	}

	/**
	 * Rebuilds the cached map whenever the progress bits of the layout setting differ from those
	 * it was built for, then returns the same map on later calls. Round layout, or layout 0, gets
	 * a transparent bottom bar and bar layouts a translucent black one.
	 */
	public static Map<VideoPlayerColor, Integer> getDefaultColors() {
		int layout = ElbeLor.getInstance().getVideoPlayerLayout() & VideoPlayerLayout.PROGRESS_LAYOUT_MASK;
		if (latestColorsLayout != layout) {
			latestColorsLayout = layout;
			defaultColors = null;
		}

		if (defaultColors != null) {
			return defaultColors;
		}

		Map<VideoPlayerColor, Integer> inner = new HashMap<VideoPlayerColor, Integer>();

		inner.put(VideoPlayerColor.ProgressbarBackground, 0x40FFFFFF);
		inner.put(VideoPlayerColor.ProgressbarBuffered, 0xB0FFFFFF);
		inner.put(VideoPlayerColor.Progressbar, 0xFF11CCFF);
		inner.put(VideoPlayerColor.ElapsedTimeText, 0xFFFFFFFF);
		inner.put(VideoPlayerColor.TotalTimeText, 0xAAFFFFFF);
		inner.put(VideoPlayerColor.VendorTitle, 0xFFFFFFFF);
		inner.put(VideoPlayerColor.VendorTitleBackground, 0x44000000);

		if (layout == VideoPlayerLayout.PROGRESS_ROUND || layout == 0) {
			inner.put(VideoPlayerColor.BottomControlBackground, Color.TRANSPARENT);
		} else {
			inner.put(VideoPlayerColor.BottomControlBackground, 0x44000000);
		}

		inner.put(VideoPlayerColor.FullControlBackground, Color.TRANSPARENT);

		defaultColors = inner;

		return defaultColors;
	}

	/**
	 * Same caching rule as getDefaultColors; margins are converted to pixels when the map is
	 * built, and the button margins are 10 dp for the round layout and 4 dp for bar layouts.
	 */
	public static Map<VideoPlayerDimension, Number> getDefaultDimensions() {
		int layout = ElbeLor.getInstance().getVideoPlayerLayout() & VideoPlayerLayout.PROGRESS_LAYOUT_MASK;
		if (latestDimensionsLayout != layout) {
			latestDimensionsLayout = layout;
			defaultDimensions = null;
		}

		if (defaultDimensions != null) {
			return defaultDimensions;
		}

		Map<VideoPlayerDimension, Number> inner = new HashMap<VideoPlayerDimension, Number>();

		inner.put(VideoPlayerDimension.TimeTextUnit, TypedValue.COMPLEX_UNIT_DIP);
		inner.put(VideoPlayerDimension.TimeTextSize, 11);
		inner.put(VideoPlayerDimension.TitleTextUnit, TypedValue.COMPLEX_UNIT_DIP);
		inner.put(VideoPlayerDimension.TitleTextSize, 12);
		inner.put(VideoPlayerDimension.TimeTextLeftMargin, DipUtils.convertDipToPixel(10));
		inner.put(VideoPlayerDimension.TimeTextRightMargin, DipUtils.convertDipToPixel(10));
		inner.put(VideoPlayerDimension.TitleTextLeftMargin, DipUtils.convertDipToPixel(10));
		inner.put(VideoPlayerDimension.TitleTextRightMargin, DipUtils.convertDipToPixel(2));
		inner.put(VideoPlayerDimension.ProgressbarHeight, DipUtils.convertDipToPixel(4));
		inner.put(VideoPlayerDimension.LaunchButtonMargin, DipUtils.convertDipToPixel(4));

		if (layout == VideoPlayerLayout.PROGRESS_ROUND || layout == 0) {
			inner.put(VideoPlayerDimension.MuteButtonMargin, DipUtils.convertDipToPixel(10));
			inner.put(VideoPlayerDimension.ExpandButtonMargin, DipUtils.convertDipToPixel(10));
		} else {
			inner.put(VideoPlayerDimension.MuteButtonMargin, DipUtils.convertDipToPixel(4));
			inner.put(VideoPlayerDimension.ExpandButtonMargin, DipUtils.convertDipToPixel(4));
		}

		defaultDimensions = inner;

		return defaultDimensions;
	}

	/**
	 * Same caching rule; the drawables are built with the first context passed, and later calls
	 * with another context get the same instances until the layout bits change.
	 */
	public static Map<VideoPlayerDrawable, Drawable> getDefaultDrawables(Context context) {
		int layout = ElbeLor.getInstance().getVideoPlayerLayout() & VideoPlayerLayout.PROGRESS_LAYOUT_MASK;
		if (latestDrawablesLayout != layout) {
			latestDrawablesLayout = layout;
			defaultDrawables = null;
		}

		if (defaultDrawables != null) {
			return defaultDrawables;
		}

		Map<VideoPlayerDrawable, Drawable> inner = new HashMap<VideoPlayerDrawable, Drawable>();
		boolean isBasicLayout = layout == VideoPlayerLayout.PROGRESS_ROUND || layout == 0;

		inner.put(VideoPlayerDrawable.Play, VideoPlayerDrawableUtils.getPlayButtonDrawable(context));
		inner.put(VideoPlayerDrawable.Pause, VideoPlayerDrawableUtils.getPauseButtonDrawable(context));
		inner.put(VideoPlayerDrawable.Replay, VideoPlayerDrawableUtils.getReplayButtonDrawable(context));
		inner.put(VideoPlayerDrawable.Mute, VideoPlayerDrawableUtils.getMuteOnButtonDrawable(context, isBasicLayout));
		inner.put(VideoPlayerDrawable.Unmute, VideoPlayerDrawableUtils.getMuteOffButtonDrawable(context, isBasicLayout));
		inner.put(VideoPlayerDrawable.Expand, VideoPlayerDrawableUtils.getExpandButtonDrawable(context, isBasicLayout));
		inner.put(VideoPlayerDrawable.Collapse, VideoPlayerDrawableUtils.getCollapseButtonDrawable(context, isBasicLayout));
		inner.put(VideoPlayerDrawable.Go, VideoPlayerDrawableUtils.getLaunchButtonDrawable(context));
		inner.put(VideoPlayerDrawable.Download, VideoPlayerDrawableUtils.getGetAppButtonDrawable(context));
		inner.put(VideoPlayerDrawable.GoLarge, VideoPlayerDrawableUtils.getLaunchBigButtonDrawable(context));
		inner.put(VideoPlayerDrawable.DownloadLarge, VideoPlayerDrawableUtils.getGetAppBigButtonDrawable(context));
		inner.put(VideoPlayerDrawable.Close, VideoPlayerDrawableUtils.getCloseButtonDrawable(DipUtils.convertDipToPixel(28), DipUtils.convertDipToPixel(28), isBasicLayout));

		defaultDrawables = inner;

		return defaultDrawables;
	}

	/**
	 * Picks a sample number with as many digits as skipCountdown (8, 88 or 888) and measures the
	 * formatted text with the button's typeface and size.
	 */
	private float getPreferredCloseButtonWidth(Button cl) {
		int examSkip;
		if (skipCountdown >= 100) {
			examSkip = 888;
		} else if (skipCountdown >= 10) {
			examSkip = 88;
		} else {
			examSkip = 8;
		}
		String examSkipStr = String.format(Locale.getDefault(), LocaleMap.SKIP_AFTER.getLocalizedMessage(getContext()), examSkip);
		Paint p = new Paint();
		p.setTypeface(cl.getTypeface());
		p.setTextSize(cl.getTextSize());

		return p.measureText(examSkipStr);
	}

	/**
	 * Any rotation forces the round layout; only an unrotated view uses the configured progress
	 * layout.
	 */
	private int getProgressLayout() {
		return rotatedAngle == 0 ? ElbeLor.getInstance().getVideoPlayerLayout() & VideoPlayerLayout.PROGRESS_LAYOUT_MASK : VideoPlayerLayout.PROGRESS_ROUND;
	}

	/**
	 * Chooses the rendering surface. The check reads getBaseContext() of any ContextWrapper,
	 * Activities included, so TextureView is used only when that base context is an Activity whose
	 * window has the hardware-accelerated flag and the API is 14 or later; otherwise a black
	 * SurfaceView is used.
	 */
	private void init() {
		setBackgroundColor(Color.BLACK);

		boolean useTextureView = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Context checkedContext = null;
			if (getContext() instanceof ContextWrapper) {
				checkedContext = ((ContextWrapper)getContext()).getBaseContext();
			} else {
				checkedContext = getContext();
			}

			if (checkedContext instanceof Activity) {
				Activity a = (Activity)checkedContext;
				useTextureView = (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) == WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
			}
		}

		surfaceBase = new FrameLayout(getContext());
		// surfaceBase holds the video surface and every overlay; changeVideoSize resizes it and
		// Gravity.CENTER keeps it centered.
		addView(surfaceBase, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && useTextureView) {
			textureView = new TextureView(getContext());
			textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
				// TextureView events are forwarded to the SurfaceHolder.Callback methods with a
				// null holder, so surfaceHolder stays null in this mode and startVideo checks
				// isAvailable() instead.
				@Override
				public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
					PlayerView.this.surfaceCreated(null);
				}

				@Override
				public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
					PlayerView.this.surfaceDestroyed(null);
					// Returning true lets the TextureView release its SurfaceTexture after the
					// player has been detached.
					return true;
				}

				@Override
				public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
					PlayerView.this.surfaceChanged(null, 0, width, height);
				}

				@Override
				public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
				}
			});
			surfaceBase.addView(textureView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		} else {
			if (surfaceView != null) {
				if (surfaceView.getParent() != null) {
					((ViewGroup)surfaceView.getParent()).removeView(surfaceView);
				}
			} else {
				surfaceView = new SurfaceView(getContext());
				surfaceView.setBackgroundColor(Color.BLACK);
			}

			SurfaceHolder holder = surfaceView.getHolder();
			// The SurfaceView path receives surfaceCreated and surfaceDestroyed through this
			// callback, and keeps the screen on while the surface is shown.
			holder.addCallback(this);
			holder.setKeepScreenOn(true);

			// Legacy surface type, only set before Honeycomb
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}
			surfaceBase.addView(surfaceView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		// Taps on the player toggle the controls through onClick.
		setOnClickListener(this);
	}

	/**
	 * Rotates through setRotation on API 11 and later, or through a RotatableLayout parent before
	 * that. At 90 or 270 the width and height params are swapped so the rotated view keeps its
	 * footprint, e.g. a MATCH_PARENT x 4 px bar becomes 4 px x MATCH_PARENT; the view must already
	 * have layout params, so callers add it first.
	 */
	private void rotateView(View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setRotation(rotatedAngle);
		} else if (view.getParent() instanceof RotatableLayout) {
			((RotatableLayout)view.getParent()).setCustomRotation(rotatedAngle);
		}

		if (rotatedAngle == 90 || rotatedAngle == 270) {
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			int swap = lp.width;
			lp.width = lp.height;
			lp.height = swap;
			view.setLayoutParams(lp);
			view.requestLayout();
		}
	}

	/**
	 * Cancels any pending hide, then schedules a fade-out after 3 seconds only if the controls are
	 * showing and the video is playing. If the view has no window token by then, the hide is
	 * skipped and canToggle is reset so a later tap still works.
	 */
	private void scheduleHidingControlsTask() {
		if (hidingControlsHandler != null) {
			hidingControlsHandler.removeCallbacksAndMessages(null);
			hidingControlsHandler = null;
		}

		if (areControlsDisplayed && isPlaying()) {
			hidingControlsHandler = new Handler(Looper.getMainLooper());
			hidingControlsHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getWindowToken() != null) {
						transitControls(false, true);
					} else {
						if (hidingControlsHandler != null) {
							hidingControlsHandler.removeCallbacksAndMessages(null);
							hidingControlsHandler = null;
						}

						canToggle = true;
					}
				}
			}, 3000);
		}
	}

	/**
	 * Registers the screen and volume receivers once (guarded by screenReceiver);
	 * releaseBroadcastReceivers unregisters them. Screen off pauses; screen on resumes only when
	 * the keyguard isn't restricting input, and unlock resumes; both skip the resume when autoplay
	 * is blocked.
	 */
	private void setBroadcastReceivers() {
		if (screenReceiver == null) {
			screenReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent intent) {
					if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
						PlayerView.this.pause();
					} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
						KeyguardManager km = (KeyguardManager)getContext().getSystemService(Context.KEYGUARD_SERVICE);
						// resume only when the screen is not locked
						if (!km.inKeyguardRestrictedInputMode()) {
							if (!PlayerView.this.getAutoplayBlocked()) {
								PlayerView.this.continuePlayingFromReady();
							}
						}
					} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
						// resume when the user unlocks the screen
						if (!PlayerView.this.getAutoplayBlocked()) {
							PlayerView.this.continuePlayingFromReady();
						}
					}
				}
			};

			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			getContext().registerReceiver(screenReceiver, filter);

			audioStatusReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent intent) {
					AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

					for (PlayerListener listener : playerListeners) {
						listener.onAudioStatus(PlayerView.this, am.getRingerMode());
					}
				}
			};

			IntentFilter audioFilter = new IntentFilter();
			// Volume change broadcast action; each receipt passes the current ringer mode to the
			// listeners.
			audioFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
			getContext().registerReceiver(audioStatusReceiver, audioFilter);
		}
	}

	/**
	 * Needs videoUrl set; any failure is thrown to the caller, which sets STATE_ERROR and raises
	 * onPlayError.
	 */
	private void setDataSource() throws IllegalArgumentException,
			SecurityException, IllegalStateException, IOException {
		if (videoUrl.startsWith("/data")) {
			// Paths under /data are opened through a FileDescriptor. The file is opened again on
			// every call, such as the stall reset.
			File ff = new File(videoUrl);
			FileInputStream f = new FileInputStream(ff);
			mp.setDataSource(f.getFD());
			f.close();
		} else {
			mp.setDataSource(videoUrl);
		}
	}

	/**
	 * Redraws both indicators from lastPlayedRate and lastBufferedRate; a rate of 0.99 or more is
	 * drawn as 1 so the ring or bar ends full.
	 */
	private void setTimerDrawable() {
		if (lastPlayedRate >= 0.99f) {
			lastPlayedRate = 1;
		}

		if (timerView != null) {
			// The ring is sized from the timer view's current width, so it is empty until the view
			// has been laid out.
			int w = timerView.getWidth();
			int lineWidth = DipUtils.convertDipToPixel(2);
			ShapeDrawable base = new ShapeDrawable(new OvalShape());
			base.setIntrinsicHeight(w);
			base.setIntrinsicWidth(w);
			base.setBounds(new Rect(0, 0, w, w));
			base.getPaint().setStyle(Paint.Style.FILL);
			// Integer.MIN_VALUE as ARGB is 0x80000000, a half-transparent black disk behind the
			// ring.
			base.getPaint().setColor(Integer.MIN_VALUE);

			Path p = new Path();
			float angle = 360 * lastPlayedRate;
			// The arc starts at -90 degrees (12 o'clock) and sweeps clockwise 360 times the rate;
			// a rate of 0.25 ends at 3 o'clock.
			p.arcTo(new RectF(lineWidth, lineWidth, w - lineWidth, w - lineWidth), -90, 0 + angle);

			ShapeDrawable c = new ShapeDrawable(new PathShape(p, w, w));
			c.getPaint().setStyle(Paint.Style.STROKE);
			c.getPaint().setStrokeWidth(lineWidth);
			c.getPaint().setColor(0xFFEEEEEE);
			c.setIntrinsicWidth(w);
			c.setIntrinsicHeight(w);
			c.setBounds(0, 0, w, w);

			Drawable[] layers = { base, c };
			LayerDrawable result = new LayerDrawable(layers);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				timerView.setBackground(result);
			} else {
				timerView.setBackgroundDrawable(result);
			}
		}

		if (progressView != null) {
			Rect rect = new Rect();
			// The bar uses the visible part of the progress view, so a view not yet laid out or
			// off screen draws at zero size.
			progressView.getLocalVisibleRect(rect);

			ShapeDrawable bg = new ShapeDrawable(new RectShape());
			bg.setIntrinsicWidth(rect.width());
			bg.setIntrinsicHeight(rect.height());
			bg.setBounds(0, 0, rect.width(), rect.height());
			bg.getPaint().setStyle(Paint.Style.FILL);
			bg.getPaint().setColor(ElbeLor.getInstance().getVideoPlayerColor(VideoPlayerColor.ProgressbarBackground));

			Path p = new Path();
			p.moveTo(0, rect.height() / 2);
			// Lines run from the left edge to width times rate, stroked as thick as the bar; with
			// a 300 px bar, buffered 0.5 and played 0.2, they end at 150 and 60 px, layered
			// background, buffered, then played.
			p.lineTo(rect.width() * lastBufferedRate, rect.height() / 2);

			// buffered part
			ShapeDrawable bm = new ShapeDrawable(new PathShape(p, rect.width(), rect.height()));
			bm.getPaint().setStrokeWidth(rect.height());
			bm.getPaint().setStyle(Paint.Style.STROKE);
			bm.getPaint().setColor(ElbeLor.getInstance().getVideoPlayerColor(VideoPlayerColor.ProgressbarBuffered));

			p = new Path();
			p.moveTo(0, rect.height() / 2);
			p.lineTo(rect.width() * lastPlayedRate, rect.height() / 2);

			// played part
			ShapeDrawable m = new ShapeDrawable(new PathShape(p, rect.width(), rect.height()));
			m.getPaint().setStrokeWidth(rect.height());
			m.getPaint().setStyle(Paint.Style.STROKE);
			m.getPaint().setColor(ElbeLor.getInstance().getVideoPlayerColor(VideoPlayerColor.Progressbar));

			Drawable[] layers = { bg, bm, m };
			LayerDrawable result = new LayerDrawable(layers);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				progressView.setBackground(result);
			} else {
				progressView.setBackgroundDrawable(result);
			}
		}
	}

	/**
	 * Replaces any running job with one that posts a runnable to the main thread every 100 ms, so
	 * the player and listeners are touched only on the main thread. Shutting the executor down
	 * stops later ticks; runnables already posted still run and check mp for null.
	 */
	private void startTimerUpdateJob() {
		stopTimerUpdateJob();

		executor = new ScheduledThreadPoolExecutor(1);
		executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				Handler mainThreadHandler = new Handler(Looper.getMainLooper());
				mainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mp != null) {
							int duration = mp.getDuration();

							// A positive meta duration is kept unless the player's duration is
							// positive and within 1500 ms of it: meta 30000 with player 29200
							// keeps 29200, player -1 gives 30000; with no meta duration a negative
							// value becomes 0.
							if (metaDuration > 0) {
								if (!(duration > 0 && Math.abs(metaDuration - duration) <= 1500)) {
									duration = metaDuration;
								}
							} else if (duration < 0) {
								duration = 0;
							}

							int cp = mp.getCurrentPosition();

							if (isPlaying()) {
								// A tick with the same position as the last saved one adds to
								// stallTicks when counting is on; a moving position resets a
								// positive count to 0.
								if (stallTicks >= 0 && savedCurrentPosition == cp) {
									stallTicks++;
								} else if (stallTicks > 0) {
									stallTicks = 0;
								}

								// After playback has moved, 12 frozen ticks (about 1.2 s) reset
								// the player and prepare the same source again; onPrepared then
								// fires with isInitialPrepare false.
								if (cp > 0 && stallTicks >= 12) {
									try {
										VPLog.w(TAG, "PlayerView is stocked while resuming");

										mp.reset();
										setDataSource();
										mp.prepareAsync();
										currentState = STATE_PREPARING;
										stallTicks = -1;
									} catch (Exception e) {
										VPLog.w(TAG, "PlayerView reset error : " + e.getMessage());

										currentState = STATE_ERROR;

										for (PlayerListener playerListener : playerListeners) {
											playerListener.onPlayError(PlayerView.this, e);
										}
									}
								}

								// With no progress from the start, 100 frozen ticks (about 10 s)
								// stop the player, block autoplay, set STATE_ERROR and report a
								// "VIDEO_NETWORK_DISCONNECTED" exception.
								if (cp <= 0 && stallTicks >= 100) {
									setAutoplayBlocked(true);

									try {
										VPLog.w(TAG, "PlayerView is stocked while starting");

										mp.stop();

										stallTicks = -1;
										currentState = STATE_ERROR;

										Exception e = new Exception("VIDEO_NETWORK_DISCONNECTED");
										for (PlayerListener playerListener : playerListeners) {
											playerListener.onPlayError(PlayerView.this, e);
										}
									} catch (Exception e) {
										VPLog.w(TAG, "PlayerView reset error : " + e.getMessage());

										currentState = STATE_ERROR;

										for (PlayerListener playerListener : playerListeners) {
											playerListener.onPlayError(PlayerView.this, e);
										}
									}
								}
							}

							// Saved only in a playback state, so getDuration and
							// getCurrentPosition keep their last values after the player stops or
							// fails.
							if (isInPlaybackState()) {
								savedDuration = duration;
								savedCurrentPosition = cp;
							}

							for (PlayerListener listener : playerListeners) {
								listener.onPlayRate(PlayerView.this, cp, duration);
							}
						}
					}
				});
			}
		}, 0, 100, TimeUnit.MILLISECONDS);
	}

	/**
	 * Stops and releases any current player first, raising onPlayStop. A new player is built only
	 * when a surface is ready (before API 14 it is built at once); otherwise nothing happens and
	 * surfaceCreated calls this again. Listeners and volume are set before the data source, then
	 * prepareAsync moves to STATE_PREPARING; any exception sets STATE_ERROR and raises
	 * onPlayError.
	 */
	private void startVideo() {
		stop();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || surfaceHolder != null || (textureView != null && textureView.isAvailable())) {
			try {
				mp = new MediaPlayer();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && textureView != null) {
					if (textureHolder != null) {
						textureHolder.release();
					}

					textureHolder = new Surface(textureView.getSurfaceTexture());
					mp.setSurface(textureHolder);
				} else {
					mp.setDisplay(surfaceHolder);
					mp.setScreenOnWhilePlaying(true);
				}

				mp.setOnPreparedListener(this);
				mp.setOnCompletionListener(this);
				mp.setOnBufferingUpdateListener(this);
				mp.setOnInfoListener(this);
				mp.setOnVideoSizeChangedListener(this);
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp.setOnErrorListener(this);
				// Applies the stored mute flag to the new player; unmuting here may also request
				// audio focus.
				setMuted(isMuted());

				setDataSource();

				mp.prepareAsync();

				currentState = STATE_PREPARING;
			} catch (Exception e) {
				VPLog.w(TAG, "PlayerView initialize error : " + e.getMessage());

				currentState = STATE_ERROR;

				for (PlayerListener playerListener : playerListeners) {
					playerListener.onPlayError(this, e);
				}
			}
		}
	}

	/**
	 * Only acts when a player exists. PLAYBACK_COMPLETED is kept so the completed state survives
	 * the release; other states return to IDLE and stall counting turns off.
	 */
	private void stop() {
		if (mp != null) {
			mp.stop();
			mp.release();
			mp = null;
			if (currentState != STATE_PLAYBACK_COMPLETED) {
				currentState = STATE_IDLE;
			}
			stallTicks = -1;

			for (PlayerListener listener : playerListeners) {
				listener.onPlayStop(this);
			}
		}
	}

	private void stopTimerUpdateJob() {
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
	}

	/**
	 * Shows or hides the controls, play button and title bar. It does nothing while a transition
	 * is running or when a parented view's Activity context is finishing. areControlsDisplayed
	 * changes at once, the fade lasts 700 ms on API 11 and later, canToggle stays false until a
	 * handler posted for the same delay runs, and the auto-hide timer is rescheduled last.
	 */
	private void transitControls(final boolean enableShowing, final boolean animated) {
		if (!canToggle) {
			return;
		}

		if ((getContext() instanceof Activity) && (getParent() != null) && (SdkUtils.isActivityFinishing((Activity)getContext()))) {
			return;
		}

		areControlsDisplayed = enableShowing;
		if (animatingControlsHandler != null) {
			animatingControlsHandler.removeCallbacksAndMessages(null);
			animatingControlsHandler = null;
		}

		float from = 0.0f, to = 1f;

		if (!enableShowing) {
			from = 1f;
			to = 0.0f;
		}

		int duration = animated ? 700 : 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && animated) {
			AlphaAnimation a = new AlphaAnimation(from, to);
			a.setDuration(duration);
			// fillAfter holds the faded-out look only for hiding, until the delayed step sets GONE
			// and clears the animation.
			a.setFillAfter(!enableShowing);
			if (viewForControls != null) {
				viewForControls.startAnimation(a);
			}
			if (playButton != null) {
				playButton.startAnimation(a);
			}
			if (viewForTitle != null) {
				viewForTitle.startAnimation(a);
			}
		}

		if (enableShowing) {
			if (viewForControls != null) {
				viewForControls.setVisibility(View.VISIBLE);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (viewForTitle != null) {
				viewForTitle.setVisibility(View.VISIBLE);
			}

			// A handler without a looper binds to the calling thread's looper, so this method must
			// run on the main thread.
			animatingControlsHandler = new Handler();
			animatingControlsHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					canToggle = true;
				}
			}, duration);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && animated) {
				animatingControlsHandler = new Handler();
				animatingControlsHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (viewForControls != null) {
							viewForControls.setVisibility(View.GONE);
							viewForControls.clearAnimation();
						}
						if (playButton != null) {
							playButton.setVisibility(View.GONE);
							playButton.clearAnimation();
						}
						if (viewForTitle != null) {
							viewForTitle.setVisibility(View.GONE);
							viewForTitle.clearAnimation();
						}
						canToggle = true;
					}
				}, duration);
			} else {
				if (viewForControls != null) {
					viewForControls.setVisibility(View.GONE);
				}
				if (playButton != null) {
					playButton.setVisibility(View.GONE);
				}
				if (viewForTitle != null) {
					viewForTitle.setVisibility(View.GONE);
				}

				// Without animation the delay is 0, so canToggle is restored on the next pass of
				// the message loop rather than at once.
				animatingControlsHandler = new Handler();
				animatingControlsHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						canToggle = true;
					}
				}, duration);
			}
		}

		canToggle = false;

		scheduleHidingControlsTask();
	}

	/**
	 * The surfaces start black; once the player is more than 500 ms in, their backgrounds turn
	 * transparent. Until then it retries every 50 ms, but only while surfaceHolder is set, which
	 * is the SurfaceView path.
	 */
	private void tryClearBlackBackground() {
		if (mp != null && mp.getCurrentPosition() > 500) {
			if (surfaceView != null) {
				surfaceView.setBackgroundColor(Color.TRANSPARENT);
			}

			if (textureView != null) {
				textureView.setBackgroundColor(Color.TRANSPARENT);
			}
		} else {
			if (surfaceHolder != null) {
				// retry until playback has advanced
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						tryClearBlackBackground();
					}
				}, 50);
			}
		}
	}

	/**
	 * Shows the controls only while playing, paused, or before the first start; any other call
	 * while they are shown hides them.
	 */
	private void tryToggleControls(final boolean animated) {
		if (!areControlsDisplayed) {
			if (isPlaying() || isInPausedState() || isInitialStart) {
				transitControls(true, animated);
			}
		} else {
			transitControls(false, animated);
		}
	}

	/**
	 * Stores the last frame for the ready and completion overlays: a TextureView gives it through
	 * getBitmap(), a SurfaceView is drawn into a bitmap of its own size with z-order raised during
	 * the draw.
	 */
	public void captureCurrentScene() {
		// capture current status
		savedDrawingCache = null;
		if (surfaceView != null) {
			Bitmap b = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas ca = new Canvas(b);
			surfaceView.setZOrderOnTop(true);
			surfaceView.draw(ca);
			surfaceView.setZOrderOnTop(false);

			savedDrawingCache = b;
		}
		if (textureView != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				savedDrawingCache = textureView.getBitmap();
			}
		}
	}

	/**
	 * Removes the ready overlay, then plays from the start when no position was saved or resumes
	 * from the saved one.
	 */
	public void continuePlayingFromReady() {
		removeReadyToStartView();
		if (savedCurrentPosition == 0) {
			start();
		} else {
			resume();
		}
	}

	public boolean getAutoplayBlocked() {
		return isAutoplayBlocked;
	}

	/**
	 * Returns the value saved by the polling job or surfaceDestroyed, not a live query of the
	 * player.
	 */
	public int getCurrentPosition() {
		return savedCurrentPosition;
	}

	/**
	 * -1 until the polling job has run in a playback state.
	 */
	public int getDuration() {
		return savedDuration;
	}

	/**
	 * Builds the control layer once: a full-size frame that toggles the controls on tap, holding a
	 * control bar placed on the edge matching rotatedAngle. Rotation options, close and expand
	 * flags and the skip countdown must be set before this call, since each control reads them
	 * only when it is drawn.
	 */
	@SuppressLint("RtlHardcoded")
	public void initControls() {
		if (viewForControls == null) {
			FrameLayout fullscreenFl = new FrameLayout(getContext());
			viewForControls = fullscreenFl;

			fullscreenFl.setBackgroundColor(ElbeLor.getInstance().getVideoPlayerColor(VideoPlayerColor.FullControlBackground));
			fullscreenFl.setOnClickListener(this);
			// Kept INVISIBLE until the first transitControls shows it.
			fullscreenFl.setVisibility(INVISIBLE);

			PlayerControlLayout layout = new PlayerControlLayout(getContext());
			layout.setBackgroundColor(ElbeLor.getInstance().getVideoPlayerColor(VideoPlayerColor.BottomControlBackground));
			// Reports the bar's height to listeners after each layout pass, only when unrotated.
			layout.layoutListener = new PlayerControlLayout.LayoutListener() {
				@Override
				public void onControlLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
					if (PlayerView.this.rotatedAngle == 0) {
						for (PlayerListener listener : playerListeners) {
							listener.onControlAdjusted(PlayerView.this, surfaceBase.getTop() + bottom - top);
						}
					}
				}
			};
			boolean mirrored;
			// For 180 and 270 the mirrored flag fills the row in mirrored order, putting each
			// control in the slot at the opposite end. The orientation follows the rotation.
			switch (rotatedAngle) {
				case 90:
					layout.setOrientation(LinearLayout.VERTICAL);
					mirrored = false;
					fullscreenFl.addView(layout, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
					break;
				case 180:
					layout.setOrientation(LinearLayout.HORIZONTAL);
					mirrored = true;
					fullscreenFl.addView(layout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
					break;
				case 270:
					layout.setOrientation(LinearLayout.VERTICAL);
					mirrored = true;
					fullscreenFl.addView(layout, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
					break;
				default:
					layout.setOrientation(LinearLayout.HORIZONTAL);
					mirrored = false;
					fullscreenFl.addView(layout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
					break;
			}
			surfaceBase.addView(fullscreenFl, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			// A skip countdown of 0 never reaches here, since setSkipCountdown stores -1 for
			// values of 0 or less.
			if (showCloseButton || skipCountdown >= 0) {
				drawCloseButton();
			}

			// Six slots are added in this fixed order. The buttons and timers pick their slots
			// from the mirrored flag.
			RotatableLayout pl = new RotatableLayout(getContext());
			LinearLayout.LayoutParams playParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			playParam.gravity = Gravity.CENTER;
			layout.addView(pl, playParam);

			RotatableLayout rl = new RotatableLayout(getContext());
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			llp.gravity = Gravity.CENTER;
			layout.addView(rl, llp);

			FrameLayout timer1 = new RotatableLayout(getContext());
			LinearLayout.LayoutParams timer1Param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			timer1Param.gravity = Gravity.CENTER;
			layout.addView(timer1, timer1Param);

			FrameLayout timer2 = new RotatableLayout(getContext());
			LinearLayout.LayoutParams timer2Param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			timer2Param.gravity = Gravity.CENTER;
			layout.addView(timer2, timer2Param);

			RotatableLayout pm = new RotatableLayout(getContext());
			LinearLayout.LayoutParams playModeParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			playModeParam.gravity = Gravity.CENTER;
			layout.addView(pm, playModeParam);

			RotatableLayout lr = new RotatableLayout(getContext());
			LinearLayout.LayoutParams lrParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lrParam.gravity = Gravity.CENTER;
			layout.addView(lr, lrParam);

			// Expand 버튼
			if (showExpandButton) {
				drawExpandButton(mirrored ? pl : lr);
			}

			// Mute 버튼
			drawMuteButton(mirrored ? rl : pm);

			// 비디오 타이틀
			if (StringUtils.isNotEmpty(videoTitle)) {
				drawTitleView();
			}

			// The weighted slot takes the free space. Unrotated order: elapsed time, total time,
			// progress, remaining time, mute, expand. At 180 or 270 it reverses: expand, mute,
			// remaining, progress, total, elapsed. In the round layout the ring sits in the first
			// or last slot and the weighted slot stays empty as a spacer.
			FrameLayout erl = mirrored ? timer2 : timer1;

			// Time 계산
			LinearLayout.LayoutParams elp = (LinearLayout.LayoutParams)erl.getLayoutParams();
			elp.weight = 1;
			erl.setLayoutParams(elp);

			int progressLayout = getProgressLayout();
			// The total, underbar and default cases all put the second time text in the slot
			// beside the first; only the remaining layout puts it after the progress bar.
			switch (progressLayout) {
				case VideoPlayerLayout.PROGRESS_TOTAL: {
					drawTimer(mirrored ? lr : pl, mirrored ? pm : rl, erl);
					break;
				}
				case VideoPlayerLayout.PROGRESS_REMAINED: {
					drawTimer(mirrored ? lr : pl, mirrored ? timer1 : timer2, erl);
					break;
				}
				case VideoPlayerLayout.PROGRESS_UNDERBAR: {
					drawTimer(mirrored ? lr : pl, mirrored ? pm : rl, erl);
					break;
				}
				default: {
					drawTimer(mirrored ? lr : pl, mirrored ? pm : rl, erl);
					break;
				}
			}

			// 일시정지/재생 버튼
			drawPlayButton();
		}
	}

	/**
	 * True while the skip countdown runs: a countdown is set, no close button is shown, and the
	 * last value on the button is above 0. Since lastCountdown starts at 0 it is false until the
	 * first updateTimerView tick; with a countdown of 5, at 2.3 s it shows 3 and blocks, and at 5
	 * s it shows 0 and unblocks.
	 */
	public boolean isClosingBlocked() {
		return !showCloseButton && skipCountdown > 0 && lastCountdown > 0;
	}

	public boolean isInCompletedState() {
		return mp != null && currentState == STATE_PLAYBACK_COMPLETED;
	}

	public boolean isInPausedState() {
		return mp != null && currentState == STATE_PAUSED;
	}

	/**
	 * True for PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED with a player present.
	 */
	public boolean isInPlaybackState() {
		return mp != null && currentState != STATE_ERROR && currentState != STATE_IDLE && currentState != STATE_PREPARING;
	}

	public boolean isInPreparedState() {
		return mp != null && currentState == STATE_PREPARED;
	}

	public boolean isMuted() {
		return muted;
	}

	/**
	 * Checks the state first so mp.isPlaying() is not called in the idle, preparing or error
	 * states.
	 */
	public boolean isPlaying() {
		return isInPlaybackState() && mp.isPlaying();
	}

	public void load(final String url) {
		load(url, null);
	}

	/**
	 * Resets per-video progress, stores the URL and starts loading, which waits for a surface if
	 * none exists. A data URI with a png, jpg or jpeg base64 prefix is decoded at once; an http or
	 * https URL is fetched asynchronously; other values are ignored. The poster becomes the saved
	 * frame only while nothing is playing, paused or completed, and it becomes the ready overlay's
	 * background if that overlay exists.
	 */
	public void load(final String url, final String originSrc) {
		isInitialPrepare = true;
		isInitialStart = true;
		savedDuration = -1;
		savedCurrentPosition = 0;
		seekWhenPrepared = 0;

		videoUrl = url;
		startVideo();

		if (StringUtils.isNotEmpty(originSrc)) {
			String prevDataImage = originSrc;
			Bitmap bm = null;

			Pattern ptn = Pattern.compile("^data:image/(png|jpg|jpeg);base64,", Pattern.CASE_INSENSITIVE);
			Matcher matcher = ptn.matcher(prevDataImage);

			if (matcher.find()) {
				prevDataImage = prevDataImage.substring(matcher.end());
				byte[] ba = Base64.decode(prevDataImage, Base64.DEFAULT);
				ByteArrayInputStream bis = new ByteArrayInputStream(ba);
				bm = EmbededBitmapDrawableUtil.getBitmapFromStream(getContext(), bis);
			}

			ImageUtils.ImageLoadedListener listener = new ImageUtils.ImageLoadedListener() {
				@Override
				public void loaded(final Bitmap bitmap) {
					if (bitmap != null) {
						if (!isPlaying() && !isInPausedState() && !isInCompletedState()) {
							savedDrawingCache = bitmap;
						}
						if (savedDrawingCache != null && viewOnReadyToStart != null) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								viewOnReadyToStart.setBackground(new BitmapDrawable(getResources(), savedDrawingCache));
							} else {
								viewOnReadyToStart.setBackgroundDrawable(new BitmapDrawable(getResources(), savedDrawingCache));
							}
						}
					}
				}
			};

			if (bm != null) {
				listener.loaded(bm);
			} else if (originSrc.startsWith("http://") || originSrc.startsWith("https://")) {
				ImageUtils.loadBitmapAsync(originSrc, listener);
			}
		}
	}

	@Override
	public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
		VPLog.v(TAG, "onBufferingUpdate : " + percent);
		// The percentage becomes a fraction, 45 giving 0.45, drawn at the next setTimerDrawable.
		lastBufferedRate = percent / 100.0f;
	}

	/**
	 * Shared by the player view and the control frame: toggles the controls with animation, then
	 * notifies listeners.
	 */
	@Override
	public void onClick(final View view) {
		tryToggleControls(true);
		for (PlayerListener listener : playerListeners) {
			listener.onPlayClick(this);
		}
	}

	@Override
	public void onCompletion(final MediaPlayer mp) {
		VPLog.v(TAG, "onCompletion : " + currentState);

		// Only a playing player completes. The frame is captured, canToggle is forced true so the
		// immediate hide isn't ignored, listeners are told, and the polling job stops.
		if (currentState == STATE_PLAYING) {
			currentState = STATE_PLAYBACK_COMPLETED;
			captureCurrentScene();

			canToggle = true;
			transitControls(false, false);

			for (PlayerListener listener : playerListeners) {
				listener.onPlayDone(this);
			}

			stopTimerUpdateJob();
		}
	}

	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		return false;
	}

	@Override
	public boolean onInfo(final MediaPlayer mp, final int what, final int extra) {
		VPLog.v(TAG, "onInfo " + what + " " + extra);

		switch (what) {

		}

		return false;
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		VPLog.v(TAG, "onLayout " + changed + " " + left + " " + top + " " + right + " " + bottom);

		// Recomputes the surface size only when the layout changed to a size other than the one
		// last used.
		if (changed && (playerWidth != right - left || playerHeight != bottom - top)) {
			changeVideoSize(videoWidth, videoHeight);
		}
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		VPLog.v(TAG, "onPrepared " + mp);
		currentState = STATE_PREPARED;

		// A seek requested before preparation is applied here and cleared.
		if (seekWhenPrepared > 0) {
			seekTo(seekWhenPrepared);
			seekWhenPrepared = 0;
		}

		for (PlayerListener listener : playerListeners) {
			listener.onPlayReady(this, isInitialPrepare);
		}

		isInitialPrepare = false;
	}

	@Override
	public void onVideoSizeChanged(final MediaPlayer mp, final int width, final int height) {
		// A preferred size wins over the decoder's size, but the surface is still resized with the
		// current values.
		if (isSizePreferred) {
			VPLog.v(TAG, "onVideoSizeChanged : " + width + "x" + height + " - not changed");
		} else {
			VPLog.v(TAG, "onVideoSizeChanged : " + width + "x" + height);

			videoWidth = width;
			videoHeight = height;
		}

		changeVideoSize(videoWidth, videoHeight);
	}

	/**
	 * Playing: pause, notify, stop stall counting and polling. Prepared, paused or completed but
	 * not playing: nothing. Preparing, idle or error with a player: stop and release it without
	 * onPlayStop, keeping PLAYBACK_COMPLETED as stop() does.
	 */
	public void pause() {
		if (isInPlaybackState()) {
			if (mp.isPlaying()) {
				mp.pause();
				currentState = STATE_PAUSED;

				for (PlayerListener listener : playerListeners) {
					listener.onPlayPause(this);
				}

				stallTicks = -1;

				stopTimerUpdateJob();
			}
		} else if (mp != null) {
			mp.stop();
			mp.release();
			mp = null;
			if (currentState != STATE_PLAYBACK_COMPLETED) {
				currentState = STATE_IDLE;
			}
			stallTicks = -1;
		}
	}

	@SuppressLint("NewApi")
	public void release() {
		// Read before stop(), which clears mp, so onCloseView is raised only when a player had
		// been loaded and hadn't failed.
		boolean loadedBefore = mp != null && currentState != STATE_IDLE && currentState != STATE_ERROR;

		stop();

		if (loadedBefore) {
			for (PlayerListener listener : playerListeners) {
				listener.onCloseView(this);
			}
		}

		// With a TextureView surface attached, releasing only clears preventSurfaceManaging.
		if (textureHolder != null) {
			preventSurfaceManaging = false;
		} else if (surfaceTexture != null) {
			surfaceTexture.release();

			surfaceTexture = null;
		}

		if (surfaceView != null) {
			surfaceView.destroyDrawingCache();
		}

		if (textureView != null) {
			textureView.destroyDrawingCache();
		}
	}

	/**
	 * Unregisters both receivers, abandons audio focus so the next request asks again, and stops
	 * the polling job.
	 */
	public void releaseBroadcastReceivers() {
		if (screenReceiver != null) {
			getContext().unregisterReceiver(screenReceiver);
			screenReceiver = null;
		}

		if (audioStatusReceiver != null) {
			getContext().unregisterReceiver(audioStatusReceiver);
			audioStatusReceiver = null;
		}

		if (focusChangeListener != null) {
			AudioManager am = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
			am.abandonAudioFocus(focusChangeListener);
			focusChangeListener = null;
		}

		stopTimerUpdateJob();
	}

	/**
	 * The field is cleared only when the overlay was attached and removed.
	 */
	public void removeReadyToStartView() {
		if (viewOnReadyToStart != null && viewOnReadyToStart.getParent() != null) {
			((ViewGroup)viewOnReadyToStart.getParent()).removeView(viewOnReadyToStart);

			viewOnReadyToStart = null;
		}
	}

	/**
	 * A completed, stopped player is rewound and played again, with isInitialStart passed
	 * unchanged to onPlayStart. Otherwise it falls back to seekTo(0) and start(); with no player
	 * in a playback state the seek is stored for onPrepared.
	 */
	public void restart() {
		setAutoplayBlocked(false);

		if (mp != null && !mp.isPlaying() && currentState == STATE_PLAYBACK_COMPLETED) {
			gainAudioFocus();
			setMuted(isMuted());
			mp.seekTo(0);
			mp.start();
			currentState = STATE_PLAYING;
			savedDrawingCache = null;
			areControlsDisplayed = false;
			tryToggleControls(true);
			tryClearBlackBackground();

			for (PlayerListener listener : playerListeners) {
				listener.onPlayStart(this, isInitialStart);
			}

			stallTicks = -1;

			startTimerUpdateJob();
		} else {
			seekTo(0);
			start();
		}
	}

	/**
	 * Paused or prepared and not playing: play from the current position and turn stall counting
	 * on. Otherwise it calls start() unless already playing, which restarts a completed player
	 * from 0 or reloads the source.
	 */
	public void resume() {
		setAutoplayBlocked(false);

		if ((!isInPausedState() && !isInPreparedState()) || mp.isPlaying()) {
			if (!mp.isPlaying()) {
				start();
			}
			return;
		}

		gainAudioFocus();
		setMuted(isMuted());
		mp.start();
		currentState = STATE_PLAYING;
		savedDrawingCache = null;

		for (PlayerListener listener : playerListeners) {
			listener.onPlayResume(this);
		}

		stallTicks = 0;

		startTimerUpdateJob();
	}

	/**
	 * In a playback state the seek is immediate; otherwise it waits in seekWhenPrepared.
	 * seekTo(15000) while preparing is applied by onPrepared.
	 */
	public void seekTo(final int msec) {
		if (isInPlaybackState()) {
			if (mp != null) {
				mp.seekTo(msec);
			}
		} else {
			seekWhenPrepared = msec;
		}
	}

	/**
	 * Takes effect at the next focus request, which happens only when no focus listener is held.
	 */
	public void setAudioTransparency(final int audioTransparency) {
		this.audioTransparency = audioTransparency;
	}

	public void setAutoplayBlocked(final boolean b) {
		isAutoplayBlocked = b;
	}

	public void setExpanding(final boolean isExpanding) {
		this.isExpanding = isExpanding;
	}

	public void setMetaDuration(final int metaDuration) {
		this.metaDuration = metaDuration;
	}

	/**
	 * The flag is always stored; with a player, muting sets the volume to 0 and unmuting requests
	 * focus if none is held and sets full volume. Without a player the flag is applied when one is
	 * built.
	 */
	public void setMuted(final boolean muted) {
		this.muted = muted;

		if (mp != null) {
			if (muted) {
				mp.setVolume(0, 0);
			} else {
				if (focusChangeListener == null) {
					gainAudioFocus();
				}
				mp.setVolume(1, 1);
			}
		}
	}

	/**
	 * Replaces every listener, including one passed to a constructor.
	 */
	public void setPlayerListener(final PlayerListener playerListener) {
		playerListeners.clear();
		playerListeners.add(playerListener);
	}

	/**
	 * Values of 0 or less are ignored; the size is applied at the next changeVideoSize, from
	 * onLayout or onVideoSizeChanged.
	 */
	public void setPreferredSize(final int videoWidth, final int videoHeight) {
		if (videoWidth > 0 && videoHeight > 0) {
			isSizePreferred = true;

			this.videoWidth = videoWidth;
			this.videoHeight = videoHeight;
		}
	}

	public void setPreventSurfaceManaging(final boolean b) {
		preventSurfaceManaging = b;
	}

    /**
     * Read when controls are drawn, so it must be set before initControls. Any nonzero value
     * forces the round layout and removes the title bar, while the layout switches handle only 90,
     * 180 and 270.
     */
    public void setRotatedAngle(final int rotatedAngle) {
		this.rotatedAngle = rotatedAngle;
    }

	public void setScalable(final boolean isScalable) {
		this.isScalable = isScalable;
	}

	public void setShowCloseButton(final boolean showCloseButton) {
		this.showCloseButton = showCloseButton;
	}

	public void setShowExpandButton(final boolean showExpandButton) {
		this.showExpandButton = showExpandButton;
	}

	/**
	 * 0 or a negative value disables the countdown by storing -1.
	 */
	public void setSkipCountdown(final int countdownSeconds) {
		if (countdownSeconds <= 0) {
			skipCountdown = -1;
		} else {
			skipCountdown = countdownSeconds;
		}
	}

	/**
	 * An empty title is stored but leaves an existing title bar untouched. A title set after
	 * initControls builds the title bar if missing; otherwise the existing text view is updated
	 * through its id.
	 */
	public void setTitle(final String title, final boolean isApp) {
		videoTitle = title;
		showDownloadIcon = isApp;

		if (StringUtils.isEmpty(title)) {
			return;
		}

		if (viewForControls != null && viewForTitle == null) {
			drawTitleView();
		}

		if (viewForTitle != null) {
			TextView titleTextView = (TextView)viewForTitle.findViewById(TITLE_TEXT_ID);
			if (titleTextView != null) {
				titleTextView.setText(videoTitle);
			}
		}
	}

	/**
	 * Toggles the wrapper around the title bar, not the bar itself.
	 */
	public void setViewForTitleVisible(final boolean visible) {
		if (viewForTitle != null) {
			((View)viewForTitle.getParent()).setVisibility(visible ? VISIBLE : INVISIBLE);
		}
	}

	@SuppressLint("RtlHardcoded")
	public void showViewOnComplete() {
		if (viewOnComplete != null && viewOnComplete.getParent() != null) {
			((ViewGroup)viewOnComplete.getParent()).removeView(viewOnComplete);
		}

		if (viewForTitle != null) {
			viewForTitle.setVisibility(GONE);
		}

		final FrameLayout outer = new FrameLayout(getContext());

		FrameLayout rl = new FrameLayout(getContext());
		if (savedDrawingCache != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				rl.setBackground(new BitmapDrawable(getResources(), savedDrawingCache));
			} else {
				rl.setBackgroundDrawable(new BitmapDrawable(getResources(), savedDrawingCache));
			}
		}
		View v = new View(getContext());
		int color = ElbeLor.getInstance().getVideoPlayerColor(VideoPlayerColor.FullControlBackground);
		// A transparent themed control background is replaced by a fixed translucent black so the
		// overlay still dims the frame.
		v.setBackgroundColor(color == Color.TRANSPARENT ? 0x44000000 : color);
		rl.addView(v, -1, -1);
		outer.addView(rl, -1, -1);

		int landingOrientation = ElbeLor.getInstance().getVideoPlayerLayout() & VideoPlayerLayout.LANDING_ORIENTATION_LAYOUT_MASK;

		LinearLayout ll = new LinearLayout(getContext());
		// Non-horizontal landing stacks the two items vertically, each item's icon beside its
		// text; horizontal landing puts them side by side, each icon above its text, with 21 dp on
		// the inner sides.
		if (landingOrientation != VideoPlayerLayout.LANDING_ORIENTATION_HORIZONTAL) {
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setGravity(Gravity.LEFT);
		} else {
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setGravity(Gravity.TOP);
		}

		if (StringUtils.isEmpty(videoTitle)) {
			ImageButton replay = new ImageButton(getContext());
			replay.setBackgroundColor(Color.TRANSPARENT);
			replay.setImageDrawable(ElbeLor.getInstance().getVideoPlayerDrawable(VideoPlayerDrawable.Replay));
			replay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					if (outer.getParent() != null) {
						((ViewGroup)outer.getParent()).removeView(outer);
					}
					restart();
				}
			});
			ll.addView(replay, -2, -2);
		} else {
			LinearLayout replayLayout = new LinearLayout(getContext());
			if (landingOrientation != VideoPlayerLayout.LANDING_ORIENTATION_HORIZONTAL) {
				replayLayout.setOrientation(LinearLayout.HORIZONTAL);
				replayLayout.setGravity(Gravity.CENTER_VERTICAL);
			} else {
				replayLayout.setOrientation(LinearLayout.VERTICAL);
				replayLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			}
			replayLayout.setClickable(true);

			ImageView replayImage = new ImageView(getContext());
			replayImage.setBackgroundColor(Color.TRANSPARENT);
			replayImage.setImageDrawable(ElbeLor.getInstance().getVideoPlayerDrawable(VideoPlayerDrawable.Replay));

			int replayPadding = DipUtils.convertDipToPixel(5);
			if (landingOrientation != VideoPlayerLayout.LANDING_ORIENTATION_HORIZONTAL) {
				replayImage.setPadding(replayPadding, replayPadding, replayPadding * 2, replayPadding);
			} else {
				replayImage.setPadding(replayPadding, replayPadding, replayPadding, replayPadding * 2);
			}
			TextView replayTitle = new TextView(getContext());
			replayTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			replayTitle.setTextColor(Color.WHITE);
			replayTitle.setTypeface(null, Typeface.BOLD);
			replayTitle.setText(LocaleMap.REPLAY.getLocalizedMessage(getContext()));
			replayLayout.addView(replayImage, -2, -2);
			replayLayout.addView(replayTitle, -2, -2);
			replayLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					if (outer.getParent() != null) {
						((ViewGroup)outer.getParent()).removeView(outer);
					}
					restart();
				}
			});

			LinearLayout more = new LinearLayout(getContext());
			if (landingOrientation != VideoPlayerLayout.LANDING_ORIENTATION_HORIZONTAL) {
				more.setOrientation(LinearLayout.HORIZONTAL);
				more.setGravity(Gravity.CENTER_VERTICAL);
			} else {
				more.setOrientation(LinearLayout.VERTICAL);
				more.setGravity(Gravity.CENTER_HORIZONTAL);
			}
			more.setClickable(true);

			ImageView moreImage = new ImageView(getContext());
			moreImage.setBackgroundColor(Color.TRANSPARENT);
			if (showDownloadIcon) {
				moreImage.setImageDrawable(ElbeLor.getInstance().getVideoPlayerDrawable(VideoPlayerDrawable.DownloadLarge));
			} else {
				moreImage.setImageDrawable(ElbeLor.getInstance().getVideoPlayerDrawable(VideoPlayerDrawable.GoLarge));
			}
			int morePadding = DipUtils.convertDipToPixel(5);
			if (landingOrientation != VideoPlayerLayout.LANDING_ORIENTATION_HORIZONTAL) {
				moreImage.setPadding(morePadding, morePadding, morePadding * 2, morePadding);
			} else {
				moreImage.setPadding(morePadding, morePadding, morePadding, morePadding * 2);
			}

			LinearLayout moreLayout = new LinearLayout(getContext());
			moreLayout.setOrientation(LinearLayout.VERTICAL);
			if (landingOrientation != VideoPlayerLayout.LANDING_ORIENTATION_HORIZONTAL) {
				moreLayout.setGravity(Gravity.LEFT);
			} else {
				moreLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			}

			TextView moreTitle = new TextView(getContext());
			moreTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			moreTitle.setTextColor(Color.WHITE);
			moreTitle.setTypeface(null, Typeface.BOLD);
			if (showDownloadIcon) {
				moreTitle.setText(LocaleMap.GET_APP.getLocalizedMessage(getContext()));
			} else {
				moreTitle.setText(LocaleMap.LEARN_MORE.getLocalizedMessage(getContext()));
			}

			moreLayout.addView(moreTitle, -2, -2);

			// video layout 0x200 shows no description
			if ((ElbeLor.getInstance().getVideoPlayerLayout() & VideoPlayerLayout.LANDING_DETAILS_LAYOUT_MASK) != VideoPlayerLayout.LANDING_DETAILS_GONE) {
				TextView description = new TextView(getContext());
				description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
				description.setTextColor(Color.WHITE);
				description.setText(videoTitle);
				moreLayout.addView(description, -2, -2);
			}

			more.addView(moreImage, -2, -2);
			more.addView(moreLayout, -2, -2);
			more.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					for (PlayerListener listener : playerListeners) {
						listener.onPlayClickThrough(PlayerView.this);
					}
				}
			});

			if (landingOrientation == VideoPlayerLayout.LANDING_ORIENTATION_HORIZONTAL) {
				replayLayout.setPadding(0, 0, DipUtils.convertDipToPixel(21), 0);
				more.setPadding(DipUtils.convertDipToPixel(21), 0, 0, 0);
			}

			ll.addView(replayLayout, -2, -2);
			ll.addView(more, -2, -2);
		}

		RotatableLayout content = new RotatableLayout(getContext());
		content.addView(ll, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		rotateView(ll);
		outer.addView(content, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		// Finds the child just above viewForControls so the overlay goes between the controls and
		// the title bar and play button; with children [surface, controls, title, play] it is
		// inserted at index 2. If the controls are last or absent it goes on top.
		View insertAfter = null;
		int count = surfaceBase.getChildCount();
		for (int i = 0; i < count; i++) {
			if (surfaceBase.getChildAt(i) == viewForControls && i < count - 1) {
				insertAfter = surfaceBase.getChildAt(i + 1);
				break;
			}
		}

		surfaceBase.addView(outer, insertAfter == null ? -1 : surfaceBase.indexOfChild(insertAfter), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		viewOnComplete = outer;
	}

	/**
	 * Three outcomes without a spinner: a saved position shows the controls; a pending playOnReady
	 * plays if prepared and shows the controls. Otherwise an overlay over the saved frame shows a
	 * spinner (useProgress) or a play button.
	 */
	public void showViewOnReadyToStart(final boolean useProgress) {
		removeReadyToStartView();

		if (!useProgress && savedCurrentPosition > 0) {
			transitControls(true, false);
		} else if (!useProgress && playOnReady) {
			if (currentState == STATE_PREPARED) {
				continuePlayingFromReady();
			}

			playOnReady = false;
			transitControls(true, false);
		} else {
			FrameLayout parent = new FrameLayout(getContext());

			if (savedDrawingCache != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					parent.setBackground(new BitmapDrawable(getResources(), savedDrawingCache));
				} else {
					parent.setBackgroundDrawable(new BitmapDrawable(getResources(), savedDrawingCache));
				}
			}

			View bg = new View(getContext());
			int color = ElbeLor.getInstance().getVideoPlayerColor(VideoPlayerColor.FullControlBackground);
			bg.setBackgroundColor(color == Color.TRANSPARENT ? 0x44000000 : color);
			parent.addView(bg, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			// The empty listener makes the overlay clickable so taps on it don't reach the
			// player's control toggle beneath.
			parent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {

				}
			});

			Drawable button = ElbeLor.getInstance().getVideoPlayerDrawable(VideoPlayerDrawable.Play);
			final ProgressBar progress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyle);
			progress.setBackgroundColor(Color.TRANSPARENT);
			final ImageButton b = new ImageButton(getContext());
			b.setBackgroundColor(Color.TRANSPARENT);
			b.setImageDrawable(button);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// In a playback state play continues at once. Otherwise the tap is remembered
					// while idle or preparing, and the button is swapped for the spinner in the
					// same container.
					if (isInPlaybackState()) {
						continuePlayingFromReady();
					} else {
						if (currentState == STATE_IDLE || currentState == STATE_PREPARING) {
							playOnReady = true;
						}

						ViewGroup progressContainer = (ViewGroup)b.getParent();

						progressContainer.removeView(b);
						progressContainer.addView(progress, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
					}
				}
			});

			if (useProgress) {
				RotatableLayout rl = new RotatableLayout(getContext());
				rl.addView(progress, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				rotateView(progress);
				parent.addView(rl, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			} else {
				RotatableLayout rl = new RotatableLayout(getContext());
				rl.addView(b, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				rotateView(b);
				parent.addView(rl, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			}

			surfaceBase.addView(parent, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			viewOnReadyToStart = parent;
		}
	}

	/**
	 * In a playback state it always rewinds to 0 before playing, then shows the controls, clears
	 * the black background, notifies with isInitialStart and clears that flag. Otherwise it
	 * reloads through startVideo().
	 */
	public void start() {
		setAutoplayBlocked(false);

		if (isInPlaybackState()) {
			gainAudioFocus();
			setMuted(isMuted());
			mp.seekTo(0);
			mp.start();
			currentState = STATE_PLAYING;
			savedDrawingCache = null;
			areControlsDisplayed = false;
			tryToggleControls(true);
			tryClearBlackBackground();

			for (PlayerListener listener : playerListeners) {
				listener.onPlayStart(this, isInitialStart);
			}

			isInitialStart = false;
			stallTicks = -1;

			startTimerUpdateJob();
		} else {
			startVideo();
		}
	}

	/**
	 * Size changes, including TextureView ones forwarded here, are ignored; onLayout handles
	 * resizing.
	 */
	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
	}

	/**
	 * holder is null in TextureView mode. With a URL set, a kept player (preventSurfaceManaging)
	 * is attached to the new surface and resumed unless autoplay is blocked; otherwise the video
	 * is loaded again and the saved position is queued.
	 */
	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		VPLog.v(TAG, "surfaceCreated");
		surfaceHolder = holder;

		if (StringUtils.isNotEmpty(videoUrl)) {
			if (preventSurfaceManaging && mp != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && textureView != null) {
					if (textureHolder != null) {
						textureHolder.release();
					}

					textureHolder = new Surface(textureView.getSurfaceTexture());
					mp.setSurface(textureHolder);
				} else {
					mp.setDisplay(surfaceHolder);
					mp.setScreenOnWhilePlaying(true);
				}

				if (!getAutoplayBlocked()) {
					resume();
				}
			} else {
				// start playing.
				startVideo();

				// The new player is still preparing, so this seek is stored and applied in
				// onPrepared; a surface lost at 42 s resumes at 42000 ms.
				if (savedCurrentPosition > 0) {
					seekTo(savedCurrentPosition);
				}
			}
		}

		// Only a ContextWrapper whose base context is an Activity, or an Activity that isn't a
		// ContextWrapper, is used here.
		Context checkedContext = null;
		if (getContext() instanceof ContextWrapper) {
			Context c = ((ContextWrapper)getContext()).getBaseContext();
			if (c instanceof Activity) {
				checkedContext = c;
			}
		} else if (getContext() instanceof Activity) {
			checkedContext = getContext();
		}

		// route the volume keys to the music stream while the surface exists
		if (checkedContext != null) {
			backupVolumeControl = ((Activity)checkedContext).getVolumeControlStream();
			((Activity)checkedContext).setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}

		// Receivers are registered once per surface lifetime and released in surfaceDestroyed.
		setBroadcastReceivers();
	}

	@Override
	@SuppressLint("NewApi")
	public void surfaceDestroyed(final SurfaceHolder holder) {
		VPLog.v(TAG, "surfaceDestroyed");
		if (surfaceView != null) {
			if (mp != null) {
				mp.setDisplay(null);
			}
			surfaceHolder = null;
		}

		if (textureView != null && mp != null) {
			if (textureHolder != null) {
				textureHolder.release();
			}
			textureHolder = null;

			mp.setSurface(null);
		}

		savedCurrentPosition = mp != null && isInPlaybackState() ? mp.getCurrentPosition() : 0;

		if (preventSurfaceManaging) {
			setAutoplayBlocked(!isPlaying());
		}

		pause();

		if (!preventSurfaceManaging) {
			release();
		}

		Context checkedContext = null;
		if (getContext() instanceof ContextWrapper) {
			Context c = ((ContextWrapper)getContext()).getBaseContext();
			if (c instanceof Activity) {
				checkedContext = c;
			}
		} else if (getContext() instanceof Activity) {
			checkedContext = getContext();
		}

		// restore the previous volume control stream
		if (checkedContext != null) {
			((Activity)checkedContext).setVolumeControlStream(backupVolumeControl);
		}
		releaseBroadcastReceivers();
	}

	/**
	 * Selected states map to the pause, mute and collapse images in the state lists built by the
	 * draw methods.
	 */
	public void updateButtonState() {
		if (playButton != null) {
			playButton.setSelected(isPlaying());
		}

		if (muteButton != null) {
			muteButton.setSelected(isMuted());
		}

		if (expandButton != null) {
			expandButton.setSelected(isExpanding);
		}
	}

	/**
	 * Example for bar layouts: 75300 of 120000 ms gives playedSecond 75 and "01:15", rate 0.6275,
	 * totalSecond 120 and 45 left, so the remaining layout shows "00:45" and the total layouts
	 * show " / 02:00". Texts are set only when they change; a formatting failure blanks them.
	 */
	public void updateTimerView(final int playedTimeAsMillis, final int totalTimeAsMillis) {
		if (elapsedTimeView != null) {
			try {
				String oldText = elapsedTimeView.getText().toString();
				int playedSecond = playedTimeAsMillis / 1000;
				String newText = String.format(Locale.getDefault(), "%02d:%02d", playedSecond / 60, playedSecond % 60);

				lastPlayedRate = totalTimeAsMillis <= 0 ? 0 : playedTimeAsMillis / (float)totalTimeAsMillis;
				setTimerDrawable();

				if (StringUtils.isDifferent(oldText, newText)) {
					elapsedTimeView.setText(newText);
				}

				String timerString = "";
				int timerLayout = getProgressLayout();
				int totalSecond = (int)Math.ceil(totalTimeAsMillis / 1000f);
				int totalLeftSecond = totalSecond - playedSecond;
				if (totalLeftSecond < 0) {
					totalLeftSecond = 0;
				}
				String oldText1 = totalTimeView.getText().toString();
				switch (timerLayout) {
					case VideoPlayerLayout.PROGRESS_REMAINED:
						timerString = String.format(Locale.getDefault(), "%02d:%02d", totalLeftSecond / 60, totalLeftSecond % 60);
						break;
					case VideoPlayerLayout.PROGRESS_TOTAL:
					case VideoPlayerLayout.PROGRESS_UNDERBAR:
						timerString = String.format(Locale.getDefault(), " / %02d:%02d", totalSecond / 60, totalSecond % 60);
						break;
				}
				if (StringUtils.isDifferent(oldText1, timerString)) {
					totalTimeView.setText(timerString);
				}
			} catch (Exception e) {
				if (elapsedTimeView != null) {
					elapsedTimeView.setText("");
				}
				if (totalTimeView != null) {
					totalTimeView.setText("");
				}
			}
		}

		if (timerView != null) {
			// The ring counts down whole seconds rounded up: 44700 ms left shows "45", and the
			// fill is 1 - 44700/120000 = 0.6275.
			double remainingSeconds = Math.ceil((totalTimeAsMillis - playedTimeAsMillis) / 1000f);
			try {
				String oldText = timerView.getText().toString();
				String newText = String.valueOf((int)remainingSeconds);

				lastPlayedRate = totalTimeAsMillis <= 0 ? 0 : 1f - ((totalTimeAsMillis - playedTimeAsMillis) / (float)totalTimeAsMillis);
				setTimerDrawable();

				if (StringUtils.isDifferent(oldText, newText)) {
					timerView.setText(newText);
				}
			} catch (Exception e) {
				if (timerView != null) {
					timerView.setText("");
				}
			}
		}

		// The skip countdown runs only when a skip button exists and no close button is shown.
		// With a countdown of 5, at 2300 ms it shows 3; from 5000 ms it shows the skip text in
		// white on another background. Negative values are ignored, so the skip state stays.
		if (!showCloseButton && skipCountdown > 0 && closeButton != null) {

			int tickingSeconds = skipCountdown - playedTimeAsMillis / 1000;

			if (tickingSeconds >= 0 && tickingSeconds != lastCountdown) {
				Button cl = (Button)closeButton.getChildAt(0);
				if (tickingSeconds > 0) {
					cl.setText(String.format(Locale.getDefault(), LocaleMap.SKIP_AFTER.getLocalizedMessage(getContext()), tickingSeconds));
				} else {
					cl.setText(LocaleMap.SKIP.getLocalizedMessage(getContext()));
					cl.setTextColor(0xFFFFFFFF);

					Drawable original = EmbededBitmapDrawableUtil.getEmbededDrawable(getContext(), "sdk_video_button.9");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						cl.setBackground(original);
					} else {
						cl.setBackgroundDrawable(original);
					}
				}

				lastCountdown = tickingSeconds;
			}
		}
	}

	/**
	 * LinearLayout that reports each layout pass to layoutListener, used by the control bar and
	 * title bar so PlayerView can tell listeners their heights; the listener is assigned after
	 * construction and calls are skipped while it is null.
	 */
	private static final class PlayerControlLayout extends LinearLayout {
		LayoutListener layoutListener;

		public PlayerControlLayout(Context context) {
			super(context);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			if (layoutListener != null) {
				layoutListener.onControlLayout(changed, l, t, r, b);
			}
		}

		interface LayoutListener {
			void onControlLayout(final boolean changed, final int l, final int t, final int r, final int b);
		}
	}
}
