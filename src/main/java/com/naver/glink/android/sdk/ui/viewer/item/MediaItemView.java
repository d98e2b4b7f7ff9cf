package com.naver.glink.android.sdk.ui.viewer.item;

import android.content.Context;
import android.view.View;

import com.naver.glink.android.sdk.api.response.ArticleMedia;
import com.naver.glink.android.sdk.ui.viewer.MediaViewerDialog;

/**
 * One page of the media viewer, built on the page's inflated view.
 */
public abstract class MediaItemView {
    private final View view;

    MediaItemView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    /**
     * @param selected whether this is the page on screen
     */
    public abstract void bind(Context context, MediaViewerDialog.From from, ArticleMedia media, boolean selected);

    /**
     * Lets go of what the page loaded.
     */
    public abstract void recycle();

    /**
     * True once the page shows its media.
     */
    public abstract boolean isReady();
}
