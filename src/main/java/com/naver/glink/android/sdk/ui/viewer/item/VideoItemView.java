package com.naver.glink.android.sdk.ui.viewer.item;

import android.content.Context;
import android.view.View;

import com.naver.glink.android.sdk.api.response.ArticleMedia;
import com.naver.glink.android.sdk.ui.article.holder.CleanableHolder;
import com.naver.glink.android.sdk.ui.viewer.MediaViewerDialog;
import com.naver.glink.android.sdk.util.EventBus;

/**
 * A video page: the same thumbnail, play button and player as a video in an article, with the
 * full-screen button and a close button that closes the viewer. Leaving the page pauses it.
 */
public class VideoItemView extends MediaItemView {
    private final CleanableHolder holder;

    public VideoItemView(View view) {
        super(view);
        holder = new CleanableHolder(view, true);
        holder.getVideoView().setOnVideoCloseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.post(new MediaViewerDialog.CloseEvent());
            }
        });
    }

    @Override
    public void bind(Context context, MediaViewerDialog.From from, ArticleMedia media, boolean selected) {
        holder.bind(context, media.videoId, media.url);
        if (!selected) {
            holder.pause();
        }
    }

    @Override
    public void recycle() {
        holder.clean();
    }

    @Override
    public boolean isReady() {
        return holder.isPlaying();
    }
}
