/*
 * Extends FullscreenVideoLayout with its own time labels, an optional close button, a " / "
 * divider, a switch that turns off touch toggling of the controls, and fullscreen calls that need
 * an activity. updateCounter and onCompletion both go through setProgress, which clamps the
 * position to the duration before updating the seek bar and both labels. The close listener is
 * stored, so initObjects applies it once it finds the button, and a setter call applies it at once
 * if the button already exists.
 */
package com.naver.glink.android.sdk.ui.widget.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.github.rtoshiro.view.video.FullscreenVideoLayout;
import com.naver.glink.android.sdk.R;

import java.util.Formatter;
import java.util.Locale;

public class PlugVideoView extends FullscreenVideoLayout {
    private View closeButton;
    private OnClickListener closeClickListener;
    private StringBuilder timeBuilder;
    private Formatter timeFormatter;
    private boolean controlsEnabled = true;
    private FullScreenListener fullScreenListener;

    public PlugVideoView(Context context) {
        this(context, null);
    }

    public PlugVideoView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlugVideoView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        timeBuilder = new StringBuilder();
        timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
    }

    private String formatTime(int timeMs) {
        // Example: 3,725,000 ms is 3725 s, giving "1:02:05"; 65,000 ms gives "01:05".
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // The builder is shared by every call, so it is emptied first, and toString copies the
        // text before the next call overwrites it.
        timeBuilder.setLength(0);
        return hours > 0 ? timeFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : timeFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    private void setProgress(int positionMs) {
        int totalDurationMs = getDuration();
        // Keeps the position within the duration: a position of 61000 with a duration of 60000
        // shows 60000.
        int positionInMilliseconds = Math.min(positionMs, totalDurationMs);
        if (seekBar != null) {
            seekBar.setProgress(positionInMilliseconds);
        }

        if (textTotal != null) {
            textTotal.setText(formatTime(totalDurationMs));
        }

        if (textElapsed != null) {
            textElapsed.setText(formatTime(positionInMilliseconds));
        }
    }


    @Override
    protected void initObjects() {
        super.initObjects();
        if (videoControlsView != null) {
            closeButton = videoControlsView.findViewById(R.id.video_close);
            setOnVideoCloseClickListener(closeClickListener);
            TextView seekDivider = (TextView) videoControlsView.findViewById(R.id.vcv_txt_divider);
            seekDivider.setText(" / ");
        }
        // Places the video surface above the window's own content and other media overlays.
        surfaceView.setZOrderOnTop(true);
        surfaceView.setZOrderMediaOverlay(true);
    }

    @Override
    protected void updateCounter() {
        setProgress(getCurrentPosition());
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        super.onCompletion(mp);
        // Forces the display to show the full duration once playback ends.
        setProgress(getDuration());
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // When disabled, the parent handler is never called and the touch reports as unhandled.
        return controlsEnabled && super.onTouch(v, event);
    }

    public void setControlsToggleEnabled(final boolean isEnabled) {
        controlsEnabled = isEnabled;
    }

    public void setFullButtonVisibility(final int visibility) {
        if (imgfullscreen != null) {
            (imgfullscreen).setVisibility(visibility);
        }
    }

    @Override
    public void setFullscreen(final boolean fullscreen) {
        // Fires on entering only, before super runs, and even when activity is null.
        if (fullscreen && fullScreenListener != null) {
            fullScreenListener.onFullscreenEnter();
        }
        // With no activity the parent call is skipped, so the fullscreen state stays unchanged.
        if (activity != null) {
            super.setFullscreen(fullscreen);
        }
    }

    public void setOnFullScreenListener(PlugVideoView.FullScreenListener listener) {
        this.fullScreenListener = listener;
    }

    public void setOnVideoCloseClickListener(@Nullable final OnClickListener clickListener) {
        closeClickListener = clickListener;
        if (closeButton != null) {
            // A null listener hides the button, and a non-null one shows it.
            closeButton.setVisibility(clickListener == null ? View.GONE : View.VISIBLE);
            closeButton.setOnClickListener(clickListener);
        }
    }

    @Override
    public boolean isFullscreen() {
        // Reports false whenever there is no activity, matching setFullscreen, which does nothing
        // then.
        return activity != null && super.isFullscreen();
    }

    public interface FullScreenListener {
        public void onFullscreenEnter();
    }
}
