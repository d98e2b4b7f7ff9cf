/*
 * onTouchEvent records where a touch went down and marks it as moved once any move strays past the
 * system touch slop on either axis. On the lift it calls the listener only if the touch never
 * moved that far.
 */
package com.naver.glink.android.sdk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A layout that reports a tap: a touch that lifts without having moved farther than the touch
 * slop. A drag (for example a pager swipe) is no tap.
 */
public class SmallTouchView extends FrameLayout {

    public interface OnSmallClickListener {
        void onSmallClick();
    }

    private OnSmallClickListener smallClickListener;
    private float downX;
    private float downY;
    private boolean moved;

    public SmallTouchView(Context context) {
        super(context);
    }

    public SmallTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmallTouchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSmallClickListener(OnSmallClickListener listener) {
        this.smallClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Read from ViewConfiguration on each event; the value is already scaled for the screen
        // density.
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                moved = false;
                // Returning true for the down event makes this view receive the rest of the
                // gesture.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once set, moved stays true for the rest of the gesture, so straying past the
                // slop and coming back still is not a tap.
                moved |= Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop;
                return true;
            case MotionEvent.ACTION_UP:
                if (!moved && smallClickListener != null) {
                    smallClickListener.onSmallClick();
                }
                return true;
            // Other actions, including cancel, go to FrameLayout and leave moved unchanged.
            default:
                return super.onTouchEvent(event);
        }
    }
}
