/*
 * Drives the panel's see-through mode. A seek bar sets the alpha of the glink layout, and touches
 * and generic motion events on plugView are passed to the host activity beneath. applyTransparency
 * derives the alpha, plugView's enabled and clickable state and the background from the seek bar's
 * progress. bind applies it once up front, and the listener applies it again on every progress
 * change. The slider, the listeners and all forwarding are installed only when shouldShowSlider
 * passes; otherwise only the initial state is applied and the slider is hidden. A layout listener
 * keeps plugView's screen position in offset so that injected touches can be shifted.
 */
package com.naver.glink.android.sdk.ui.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.configure.DisplayConfig;
import com.naver.glink.android.sdk.util.FeatureChecker;
import com.naver.glink.android.sdk.util.LogUtils;
import com.naver.glink.android.sdk.ui.widget.TransparentGlinkLayout;

class TransparentViewHolder {

    private final String tag = "TransparentViewHolder";
    /**
     * Screen position of plugView, refreshed on every layout change. It stays (0, 0) until the
     * first layout.
     */
    private final Point offset = new Point();

    private final View rootView;
    private final View plugView;
    private final SeekBar transparentSeekBar;
    private final ViewGroup touchLayout;
    private final TransparentGlinkLayout glinkLayout;

    TransparentViewHolder(View rootView) {
        this.rootView = rootView;
        this.plugView = rootView.findViewById(R.id.plug_view);
        this.transparentSeekBar = rootView.findViewById(R.id.transparent_seekbar);
        this.touchLayout = rootView.findViewById(R.id.glink_touch_layout);
        this.glinkLayout = rootView.findViewById(R.id.transparent_glink);
    }

    private void forwardMotionEvent(Activity activity, MotionEvent event) {
        // Marks the activity as focused before handing it the event as a generic motion event.
        activity.onWindowFocusChanged(true);
        activity.dispatchGenericMotionEvent(event);
    }

    private boolean isTransparencyAdjustable() {
        // False only at the maximum. There computeWindowAlpha returns MAX_ALPHA, and
        // applyTransparency disables plugView and sets the dark background.
        return transparentSeekBar.getProgress() < transparentSeekBar.getMax();
    }

    private boolean shouldShowSlider(Context context) {
        // All three checks must pass for the slider and the event forwarding to be installed.
        return FeatureChecker.isTransparencySupported(context)
                && SdkUtils2.isTransparencyEnabled()
                && !SdkUtils2.isTransparencyBlocked(context);
    }

    private int computeWindowAlpha() {
        // Multiplying before the integer division keeps precision. For example, progress 50 of max
        // 100 gives half of MAX_ALPHA, rounded down; dividing first would give zero for every
        // progress below the maximum.
        return (TransparentGlinkLayout.MAX_ALPHA * transparentSeekBar.getProgress() / transparentSeekBar.getMax());
    }

    private Drawable createThumbDrawable(Context context, DisplayConfig config) {
        Drawable thumbDrawable = null;
        // Scales the thumb bitmap to 31 by 37 base units. Any failure, such as the drawable not
        // being a BitmapDrawable, is logged and returns null, which leaves the default thumb in
        // place.
        try {
            Bitmap thumbBitmap = ((BitmapDrawable) ContextCompat.getDrawable(
                    context, R.drawable.gl_btn_alphacontrol_normal)).getBitmap();
            thumbDrawable = new BitmapDrawable(context.getResources(),
                    Bitmap.createScaledBitmap(thumbBitmap, config.scale(31), config.scale(37), true));
        } catch (Exception e) {
            LogUtils.error(tag, "", e);
        }
        return thumbDrawable;
    }

    // Passes a touch on the see-through overlay on to the activity underneath.
    private void injectTouchEvent(Activity activity, MotionEvent event) {
        // Focus is set first on every path, as in forwardMotionEvent.
        activity.onWindowFocusChanged(true);

        // On KitKat and later, a copy is injected through the window. The copy is shifted by
        // plugView's screen position only when offset.x is positive; when offset.x is 0, y is left
        // unshifted as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MotionEvent clonedEvent = MotionEvent.obtain(event);
            if (offset != null && offset.x > 0) {
                clonedEvent.offsetLocation(offset.x, offset.y);
            }

            Window window = activity.getWindow();
            window.injectInputEvent(clonedEvent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // From Jelly Bean MR1 up to KitKat the original event is dispatched unchanged. Older
            // versions dispatch a copy instead.
            activity.dispatchTouchEvent(event);
        } else {
            MotionEvent clonedEvent = MotionEvent.obtain(event);
            activity.dispatchTouchEvent(clonedEvent);
        }
    }

    private void applyTransparency(Context context) {
        // Every value here comes from the seek bar's current progress, so calling this repeatedly
        // is harmless and always reflects the latest value.
        glinkLayout.setWindowAlpha(computeWindowAlpha());
        plugView.setEnabled(isTransparencyAdjustable());
        plugView.setClickable(isTransparencyAdjustable());
        // Below the maximum the background is transparent. At the maximum it takes the
        // black2_opacity_50 color resource.
        rootView.setBackgroundColor(isTransparencyAdjustable() ?
                Color.TRANSPARENT : ContextCompat.getColor(context, R.color.black2_opacity_50));
    }

    void bind(final Context context, DisplayConfig config) {
        // Applied before the feature check, so the panel gets the state for the initial progress
        // even when the slider stays hidden.
        applyTransparency(context);

        if (!shouldShowSlider(context)) {
            transparentSeekBar.setVisibility(View.INVISIBLE);
        } else {
            touchLayout.setEnabled(false);
            touchLayout.setClickable(false);
            touchLayout.setLongClickable(false);

            transparentSeekBar.setVisibility(View.VISIBLE);

            SdkUtils2.getTheme().applyTo(transparentSeekBar);
            config.resize(transparentSeekBar, -1, 37);
            Drawable thumbDrawable = createThumbDrawable(context, config);
            if (thumbDrawable != null) {
                transparentSeekBar.setThumb(thumbDrawable);
                // The thumb offset is set only when the scaled thumb loaded, so it matches that
                // drawable.
                transparentSeekBar.setThumbOffset(config.scale(8));
            }

            transparentSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress below 10 is raised to 10. Setting it from inside the listener fires
                    // the listener again with 10, which causes no further change. For example,
                    // dragging to 3 ends at 10, and applyTransparency runs for both calls.
                    seekBar.setProgress(Math.max(progress, 10));
                    applyTransparency(context);
                }
            });

            // The click listener does nothing, but setting it makes plugView clickable.
            plugView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            plugView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] point = new int[2];
                    v.getLocationOnScreen(point);
                    offset.x = point[0];
                    offset.y = point[1];
                }
            });

            // bind's context must be an Activity in this branch; any other context fails this
            // cast.
            final Activity activity = (Activity) context;

            plugView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
                @Override
                public boolean onGenericMotion(View view, MotionEvent motionEvent) {
                    forwardMotionEvent(activity, motionEvent);
                    // Returning true consumes the event, so plugView does not handle it itself.
                    // Android skips the listener while plugView is disabled at maximum progress.
                    return true;
                }
            });

            plugView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    injectTouchEvent(activity, motionEvent);
                    // Touches are consumed after being passed on. As with generic motion, nothing
                    // is forwarded while plugView is disabled.
                    return true;
                }
            });
        }
    }
}
