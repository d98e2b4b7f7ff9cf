/*
 * Animates a view from a start rectangle to a target rectangle, moving its x and y while resizing
 * its layout params in step, then hides it. animateFromBundle reads the start bounds from a Bundle
 * under the EXTRA_ keys and hands them to animateBetween. The x animator's update listener drives
 * the size change from the animated fraction, so position and size advance together. When the set
 * ends it posts an AlphaEvent with alpha 1 on EventBus and sets the view GONE.
 */
package com.naver.glink.android.sdk.ui.widget.dragviewer;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.naver.glink.android.sdk.util.EventBus;
import com.naver.glink.android.sdk.model.BaseModel;

public class DragAnimator {
    public static String EXTRA_IMG = "start_img";
    public static String EXTRA_LEFT = "start_left";
    public static String EXTRA_TOP = "start_top";
    public static String EXTRA_RIGHT = "start_right";
    public static String EXTRA_BOTTOM = "start_bottom";

    /**
     * Applied to the whole set, so both position animators run for 370 ms.
     */
    private static int ANIMATION_DURATION = 370;
    static TimeInterpolator interpolator = new AccelerateDecelerateInterpolator();

    /**
     * A null Bundle starts no animation; any missing key reads as 0, so a Bundle holding only left
     * and top gives a zero-size start rectangle.
     */
    public static void animateFromBundle(Bundle data, final View view, Rect to) {
        if (data != null) {
            animateBetween(view, new Rect(data.getInt(EXTRA_LEFT, 0), data.getInt(EXTRA_TOP, 0), data.getInt(EXTRA_RIGHT, 0), data.getInt(EXTRA_BOTTOM, 0)), to);
        }
    }

    public static void animateBetween(final View view, final Rect from, final Rect to) {
        view.setPivotX(0);
        view.setPivotY(0);

        AnimatorSet set = new AnimatorSet();
        // The "x" and "y" properties are positions in the parent, so the rectangles must be in the
        // parent's coordinates.
        ObjectAnimator x = ObjectAnimator.ofFloat(view, "x", from.left, to.left);
        ObjectAnimator y = ObjectAnimator.ofFloat(view, "y", from.top, to.top);
        x.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                // Worked example: from width 100 to width 300 at fraction 0.5 gives 200 * 0.5 +
                // 100 = 200 px. The fraction matches y's because both share the set's duration and
                // interpolator.
                float widthDelta = to.width() - from.width();
                float heightDelta = to.height() - from.height();
                view.getLayoutParams().width = (int) (widthDelta * fraction + from.width());
                view.getLayoutParams().height = (int) (heightDelta * fraction + from.height());

                // Editing the LayoutParams fields in place does not trigger a layout pass on its
                // own, so one is requested.
                view.requestLayout();

            }
        });
        set.play(x).with(y);
        set.setInterpolator(interpolator);
        set.setDuration(ANIMATION_DURATION);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                EventBus.post(new AlphaEvent(1));

                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        set.start();
    }

    public static class AlphaEvent extends BaseModel {
        public final float alpha;
        AlphaEvent(float alpha) {
            this.alpha = alpha;
        }
    }
}
