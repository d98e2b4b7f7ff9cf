/*
 * Loads one ImageAttachment into the row's ImageView and, on a tap, opens the media viewer over
 * all the article's viewer images. release pairs with bind: it clears the Glide load so the view
 * stops holding the picture.
 */
package com.naver.glink.android.sdk.ui.article.holder;

import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.response.ArticleMedia;
import com.naver.glink.android.sdk.ui.article.ArticleFragmentView;
import com.naver.glink.android.sdk.ui.viewer.MediaViewerDialog;
import com.naver.glink.android.sdk.ui.viewer.MediaViewerLauncher;
import com.naver.glink.android.sdk.ui.write.model.ImageAttachment;

/**
 * An image row of an article. A tap opens the article's images in the viewer at this one; release
 * drops the loaded picture when the row leaves the screen.
 */
public class ReleasableHolder {
    private final ImageView imageView;

    public ReleasableHolder(View view) {
        imageView = (ImageView) view.findViewById(R.id.image);
    }

    public void bind(ArticleFragmentView fragment, final ImageAttachment image,
                     final GResponses.ArticleResponse article) {
        // Without a fragment there is no Context for Glide, so nothing is bound.
        if (fragment == null) {
            return;
        }
        Glide.with(fragment.getContext()).load(image.getUri()).fitCenter().into(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is looked up at tap time. If the image is not in the list, indexOf
                // gives -1 and Math.max opens the viewer at the first image.
                int page = article.getAllViewerImages().indexOf(image);
                MediaViewerLauncher.open(MediaViewerDialog.From.ARTICLE,
                        ArticleMedia.from(article.getAllViewerImageUrls()), Math.max(page, 0));
            }
        });
    }

    public void release() {
        Glide.clear(imageView);
    }
}
