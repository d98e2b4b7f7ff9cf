package com.naver.glink.android.sdk.ui.article.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.response.ArticleMedia;
import com.naver.glink.android.sdk.ui.viewer.MediaViewerDialog;
import com.naver.glink.android.sdk.ui.viewer.MediaViewerLauncher;

import java.util.Collections;

/**
 * A video row: its thumbnail with a play mark. Outside the viewer a tap plays the video in the
 * viewer; clean drops the thumbnail when the row leaves the screen.
 */
public class CleanableHolder {
    private final View view;
    private final ImageView thumbnail;
    private final boolean inViewer;

    public CleanableHolder(View view, boolean inViewer) {
        this.view = view;
        this.inViewer = inViewer;
        thumbnail = (ImageView) view.findViewById(R.id.video_thumbnail);
    }

    public void bind(Context context, final String videoId, final String thumbUrl) {
        Glide.with(context).load(thumbUrl).error(R.drawable.gl_img_write_nothumbnail_mov)
                .centerCrop().into(thumbnail);
        if (!inViewer) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArticleMedia media = new ArticleMedia();
                    media.type = ArticleMedia.Type.VIDEO;
                    media.videoId = videoId;
                    media.url = thumbUrl;
                    MediaViewerLauncher.open(MediaViewerDialog.From.ARTICLE, Collections.singletonList(media), 0);
                }
            });
        }
    }

    public void clean() {
        Glide.clear(thumbnail);
    }
}
