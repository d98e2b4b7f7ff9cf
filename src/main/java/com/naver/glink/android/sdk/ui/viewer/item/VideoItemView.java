package com.naver.glink.android.sdk.ui.viewer.item;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.RequestBuilders;
import com.naver.glink.android.sdk.api.request.RequestListener;
import com.naver.glink.android.sdk.api.response.ArticleMedia;
import com.naver.glink.android.sdk.ui.viewer.MediaViewerDialog;
import com.naver.glink.android.sdk.ui.widget.video.PlugVideoView;

/**
 * A video page: the thumbnail until the page is on screen, then the video, whose play address
 * the server gives for the video id. Leaving the page pauses it.
 */
public class VideoItemView extends MediaItemView {
    private static final String TAG = "VideoItemView";

    private final ImageView thumbnail;
    private final PlugVideoView videoView;
    private Request<Responses.PlayUrlResponse> playUrlRequest;
    private boolean ready;

    public VideoItemView(View view) {
        super(view);
        thumbnail = (ImageView) view.findViewById(R.id.viewer_video_thumbnail);
        videoView = (PlugVideoView) view.findViewById(R.id.viewer_video);
        if (view.getContext() instanceof Activity) {
            videoView.setActivity((Activity) view.getContext());
        }
    }

    @Override
    public void bind(Context context, MediaViewerDialog.From from, ArticleMedia media, boolean selected) {
        Glide.with(context).load(media.url).error(R.drawable.gl_img_write_nothumbnail_mov).fitCenter().into(thumbnail);
        if (!selected) {
            if (ready && videoView.isPlaying()) {
                videoView.pause();
            }
        } else if (playUrlRequest == null) {
            playUrlRequest = RequestBuilders.PLUG.get("/video/" + media.videoId + "/play", Responses.PlayUrlResponse.class);
            playUrlRequest.execute(context, new RequestListener<Responses.PlayUrlResponse>() {
                @Override
                public void onSuccess(Responses.PlayUrlResponse response) {
                    play(response);
                }

                @Override
                public void onFailure(Responses.PlayUrlResponse response, com.android.volley.VolleyError error) {
                    playUrlRequest = null;
                }
            });
        }
    }

    private void play(Responses.PlayUrlResponse response) {
        if (!response.success || !response.isEncodingComplete) {
            return;
        }
        try {
            videoView.setVideoURI(Uri.parse(response.playUrl));
            thumbnail.setVisibility(View.GONE);
            ready = true;
        } catch (Exception e) {
            Log.d(TAG, "cannot play " + response.playUrl, e);
        }
    }

    @Override
    public void recycle() {
        if (playUrlRequest != null) {
            playUrlRequest.cancel();
            playUrlRequest = null;
        }
        Glide.clear(thumbnail);
        videoView.reset();
        ready = false;
    }

    @Override
    public boolean isReady() {
        return ready;
    }
}
