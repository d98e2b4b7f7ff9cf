package com.naver.glink.android.sdk.util;

import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;

public class GlideTargetFactory {

    /** A target for a drawable load into the view; an animated image plays once and stops. */
    public static Target<GlideDrawable> create(ImageView view) {
        return new GlideDrawableImageViewTarget(view, 1);
    }
}
