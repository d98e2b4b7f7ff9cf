/*
 * Zoom is a single scale factor applied to the ImageView's scaleX and scaleY. It changes only
 * through setScale, which clamps it and reports it to scaleListener. A touch listener feeds every
 * event to a ScaleGestureDetector and turns a one-finger lift, with no pinch during the gesture,
 * into performClick; the click handler posts a VisibilityEvent. bind resets the zoom on pages that
 * are off screen and starts a Glide load only when no drawable is set. recycle clears both the
 * request and the drawable, so the next bind loads the photo again.
 */
package com.naver.glink.android.sdk.ui.viewer.item;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.response.ArticleMedia;
import com.naver.glink.android.sdk.ui.viewer.MediaViewerDialog;
import com.naver.glink.android.sdk.util.EventBus;

/**
 * A photo page: pinch to zoom (1x to 4x), tap to show or hide the viewer's overlay. The page's
 * root, when it is an OnScaleListener (the drag-to-close view), hears each zoom change.
 */
public class PhotoItemView extends MediaItemView {
    /**
     * Upper bound for setScale; the lower bound is 1.
     */
    private static final float MAX_SCALE = 4f;

    public interface OnScaleListener {
        void onScaleChanged(float scale);
    }

    private final ImageView imageView;
    private final View progress;
    /**
     * Null when the root view is not an OnScaleListener; setScale then only scales the image.
     */
    private final OnScaleListener scaleListener;
    private float scale = 1f;
    /**
     * Whether the current gesture has had a second finger or a pinch; reset on each ACTION_DOWN.
     */
    private boolean multiTouch;

    public PhotoItemView(View view) {
        super(view);
        imageView = (ImageView) view.findViewById(R.id.photo);
        progress = view.findViewById(R.id.progress);
        scaleListener = view instanceof OnScaleListener ? (OnScaleListener) view : null;
        final ScaleGestureDetector detector = new ScaleGestureDetector(view.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // The detector reports the change since the last event, so it multiplies
                        // the current scale: at 2x, a factor of 1.1 gives 2.2.
                        setScale(scale * detector.getScaleFactor());
                        return true;
                    }
                });
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector sees each event first, so the isInProgress check below already
                // reflects this event.
                detector.onTouchEvent(event);
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    multiTouch = false;
                }
                if (event.getPointerCount() > 1 || detector.isInProgress()) {
                    multiTouch = true;
                }
                // A lift after any pinch is not a tap, so zooming does not also toggle the
                // overlay.
                if (event.getAction() == MotionEvent.ACTION_UP && !multiTouch && event.getPointerCount() == 1) {
                    v.performClick();
                }
                // Consuming every event keeps the rest of the gesture coming to the image.
                return true;
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.post(new MediaViewerDialog.VisibilityEvent(-1));
            }
        });
    }

    void setScale(float newScale) {
        // Clamped to the range 1 to 4: a pinch to 5 stays at 4, and one to 0.5 stays at 1.
        scale = Math.max(1f, Math.min(MAX_SCALE, newScale));
        imageView.setScaleX(scale);
        imageView.setScaleY(scale);
        if (scaleListener != null) {
            scaleListener.onScaleChanged(scale);
        }
    }

    @Override
    public void bind(Context context, MediaViewerDialog.From from, ArticleMedia media, boolean selected) {
        // A page that is off screen goes back to 1x so it is not still zoomed when it returns; the
        // check skips the listener call when the page is already at 1x.
        if (!selected && scale != 1f) {
            setScale(1f);
        }
        // A drawable means the photo is already shown, so binding the same page again does not
        // reload it.
        if (imageView.getDrawable() == null) {
            Glide.with(context).load(media.url).fitCenter()
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            progress.setVisibility(View.GONE);
                            // Returning false lets Glide handle the failure or set the image
                            // itself; the listener only hides the progress view.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                                       boolean isFromMemoryCache, boolean isFirstResource) {
                            progress.setVisibility(View.GONE);
                            return false;
                        }
                    }).into(imageView);
        }
    }

    @Override
    public void recycle() {
        Glide.clear(imageView);
        // With no drawable, isReady returns false and the next bind starts a new load.
        imageView.setImageDrawable(null);
    }

    @Override
    public boolean isReady() {
        return imageView.getDrawable() != null;
    }
}
