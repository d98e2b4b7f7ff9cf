/*
 * Shows a video's thumbnail and play button, and on a tap asks the server for a play address
 * before swapping the player in. Two fields gate this. playUrlRequest is non-null while a lookup
 * is in flight, and playing is set once the player has its URI, so play returns early in either
 * state. bind must run before play, because play builds the request path from the videoId that
 * bind stores. clean undoes both states: it cancels a pending lookup and resets a started player.
 */
package com.naver.glink.android.sdk.ui.article.holder;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.RequestBuilders;
import com.naver.glink.android.sdk.api.request.RequestListener;
import com.naver.glink.android.sdk.ui.widget.video.PlugVideoView;

/**
 * A video: its thumbnail with a play button until played, then the player in its place. The play
 * address is asked of the server for the video id. clean stops the video and shows the thumbnail
 * again, for a row leaving the screen.
 */
public class CleanableHolder {
    private static final String TAG = "CleanableHolder";

    private final ImageView thumbnail;
    private final View playButton;
    private final PlugVideoView videoView;
    /**
     * Non-null only while a play-address lookup is in flight; onFinally clears it, so a later tap
     * can ask again.
     */
    private Request<Responses.PlayUrlResponse> playUrlRequest;
    private String videoId;
    /**
     * Set only after the player has been given the play URI; play, pause and clean all read it.
     */
    private boolean playing;

    /**
     * @param fullButton whether the player offers its full-screen button
     */
    public CleanableHolder(View view, boolean fullButton) {
        thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        playButton = view.findViewById(R.id.play);
        videoView = (PlugVideoView) view.findViewById(R.id.video_view);
        videoView.setFullButtonVisibility(fullButton ? View.VISIBLE : View.GONE);
        // The player gets an Activity only when the view's Context is one; with any other Context
        // setActivity is never called.
        if (view.getContext() instanceof Activity) {
            videoView.setActivity((Activity) view.getContext());
        }
    }

    public void bind(final Context context, String videoId, String thumbUrl) {
        // A rebind with the same id leaves a playing video alone. A new id first stops the old
        // one, so a reused row never keeps playing another video.
        if (!TextUtils.equals(videoId, this.videoId)) {
            clean();
            this.videoId = videoId;
        }
        // If the thumbnail fails to load, the no-thumbnail movie image is shown instead.
        Glide.with(context).load(thumbUrl).error(R.drawable.gl_img_write_nothumbnail_mov).fitCenter().into(thumbnail);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(context);
            }
        });
    }

    public void play(Context context) {
        // Repeated taps while the address is being fetched, or after playback has started, send no
        // second request.
        if (playUrlRequest != null || playing) {
            return;
        }
        playUrlRequest = RequestBuilders.PLUG.get("/video/" + videoId + "/play", Responses.PlayUrlResponse.class);
        playUrlRequest.showProgress(true).execute(context, new RequestListener<Responses.PlayUrlResponse>() {
            @Override
            public void onSuccess(Responses.PlayUrlResponse response) {
                // A failed answer or a video still encoding leaves the thumbnail and play button
                // in place; onFinally still clears the request field.
                if (response.success && response.isEncodingComplete) {
                    try {
                        videoView.setShouldAutoplay(true);
                        videoView.setVideoURI(Uri.parse(response.playUrl));
                        videoView.setVisibility(View.VISIBLE);
                        thumbnail.setVisibility(View.GONE);
                        playButton.setVisibility(View.GONE);
                        playing = true;
                    } catch (Exception e) {
                        Log.d(TAG, "cannot play " + response.playUrl, e);
                    }
                }
            }

            @Override
            public void onFinally(Responses.PlayUrlResponse response, VolleyError error) {
                // Runs after both success and failure, which lets play accept a new tap.
                playUrlRequest = null;
            }
        });
    }

    public boolean isPlaying() {
        return playing;
    }

    public void pause() {
        // A player that is off the window, not started, or already paused is left as it is.
        if (playing && videoView.isAttachedToWindow() && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    public PlugVideoView getVideoView() {
        return videoView;
    }

    public void clean() {
        if (playUrlRequest != null) {
            playUrlRequest.cancel();
            playUrlRequest = null;
        }
        // A player taken off the window has already let its media go.
        if (playing && videoView.isAttachedToWindow()) {
            videoView.reset();
        }
        playing = false;
        videoView.setVisibility(View.GONE);
        thumbnail.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        // Stops any thumbnail load still pending for this view and clears what it shows.
        Glide.clear(thumbnail);
    }
}
