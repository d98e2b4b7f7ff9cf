/*
 * Shows a full-screen container whose content child can be dragged vertically to dismiss, with a
 * background layer that fades as the drag grows. onInterceptTouchEvent tracks raw touch
 * coordinates and builds up offsetY once a mostly vertical gesture is seen, and onLayout shifts
 * the child by that offset. On release, a short drag starts a SettleTimer that steps the offsets
 * back to zero while RedrawHandler relayouts on each tick. A long drag clears the background and
 * enters END. Each state change is posted to EventBus as a DragStateEvent.
 */
package com.naver.glink.android.sdk.ui.widget.dragviewer;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.util.EventBus;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.ui.viewer.item.PhotoItemView;

import java.util.Timer;
import java.util.TimerTask;

public class DragView extends RelativeLayout implements PhotoItemView.OnScaleListener {
    private View backgroundLayout;

    /**
     * Set by the first move and cleared only by resetState.
     */
    private boolean moved;
    /**
     * A value of 0 means not yet recorded; the first move records the raw coordinate.
     */
    private float lastY;
    private float lastX;
    /**
     * Vertical displacement of the child in pixels. offsetX is changed only by the settle task and
     * resetState.
     */
    private int offsetY = 0;
    private int offsetX = 0;
    private float downX;
    private float downY;

    private boolean isScaled;

    private DragState currentState = DragState.NONE;
    private RedrawHandler redrawHandler = new RedrawHandler();

    public DragView(Context context) {
        super(context);
        init(context);
    }

    public DragView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DragView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public static enum DragState {
        NONE, DRAGGING, END
    }

    private void resetState() {
        offsetY = 0;
        lastY = 0;
        lastX = 0;
        offsetX = 0;
        moved = false;
        setCurrentState(DragState.NONE);
    }

    private void init(Context context) {
        // Fills its parent so raw-coordinate thresholds compare against the full measured height.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        backgroundLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        backgroundLayout.setBackground(new ColorDrawable(getResources().getColor(R.color.viewer_bg)));
        // The background is child 0, so content added later becomes child 1, which onLayout moves.
        addView(backgroundLayout, params);
        // Consumes clicks so they do not reach views underneath
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

    }

    private void startSettleAnimation() {
        SettleTimer displayTimer = new SettleTimer(redrawHandler);
        displayTimer.start();
    }

    private void finishDrag() {
        // The offsets are left as they are, so the child stays where it was dropped until
        // resetState runs.
        backgroundLayout.setAlpha(0);
        setCurrentState(DragState.END);
    }

    private float getBackgroundAlpha() {
        float alpha = 1;
        if (offsetX == 0 && offsetY == 0) {
            return 1;
        }
        // Alpha is 1 - |offsetY| / (10% of height), floored at 0. With height 1000 and offsetY 50:
        // 50*100/100 = 50, then 1 - 0.5 = 0.5; offsetY 100 or more gives 0.
        double x = Math.abs(offsetY) > 0 ? Math.abs(offsetY) * 100 / (getMeasuredHeight() * 0.1) : 1;
        x = 1 - x/100;
        alpha = x < 0.01 ? 0 : (float) x;
        return alpha;
    }

    private View getContentChildView() {
        return getChildAt(1);
    }

    @Override
    public void onScaleChanged(float scale) {
        // Scales in [0.99, 1] count as unscaled; 1.2 or 0.5 marks the view scaled, so down and
        // move events bypass drag tracking and the zoom gesture proceeds. Release handling is not
        // gated.
        isScaled = scale > 1 || scale < 0.99;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Every branch returns the parent's default result, so the child still receives the
        // touches.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(isScaled) {
                    return super.onInterceptTouchEvent(ev);
                }
                downX = ev.getRawX();
                downY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if(isScaled) {
                    return super.onInterceptTouchEvent(ev);
                }
                moved = true;

                if (lastY == 0) {
                    lastY = ev.getRawY();
                }

                if (lastX == 0) {
                    lastX = ev.getRawX();
                }

                // A drag starts when vertical travel exceeds 1.5 times horizontal travel and 2% of
                // height and the press began above 85% of height, or when vertical travel exceeds
                // 30% of height. Height 1000, 30 px down and 10 px across: 15 < 30 and 30 > 20, so
                // DRAGGING.
                if ((Math.abs(downX - ev.getRawX()) * 1.5 < Math.abs(downY - ev.getRawY()) && (Math.abs(downY - ev.getRawY()) > (getMeasuredHeight() * 0.02)) && downY < getMeasuredHeight() * 0.85)
                        || (Math.abs(downY - ev.getRawY()) > getMeasuredHeight() * 0.3)) {
                    setCurrentState(DragState.DRAGGING);
                }

                if (currentState == DragState.DRAGGING) {
                    // lastY is advanced only while dragging, so the first dragging move adds all
                    // travel since lastY was first recorded.
                    offsetY += (int) (ev.getRawY() - lastY);
                    lastY = ev.getRawY();
                    lastX = ev.getRawX();
                    backgroundLayout.setAlpha(getBackgroundAlpha());
                }
                break;
            case MotionEvent.ACTION_UP:
                // With height 1000, |offsetY| 120 is below 150 and settles back; 200 finishes the
                // drag.
                if (Math.abs(offsetY) < (int) (getMeasuredHeight() * 0.15)) {
                    startSettleAnimation();
                    requestLayout();
                    return super.onInterceptTouchEvent(ev);
                }

                finishDrag();
                return super.onInterceptTouchEvent(ev);
        }

        // Down and move relayout on every event so the child follows offsetY.
        requestLayout();
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        View child = getContentChildView();
        if (child != null) {
            int leftXThreshold = 0;
            if (moved) {
                if ((getMeasuredWidth() * 0.06 < Math.abs(offsetY))) {
                    leftXThreshold = (int) (getMeasuredWidth() * 0.06);
                } else {
                    leftXThreshold = Math.abs(offsetY);
                }
            }

            int left = leftXThreshold + 0 + offsetX;
            // Centres the child vertically and adds offsetY: height 1000, child 400 gives top 300;
            // offsetY -100 gives top 200 and bottom 600.
            int top = (getMeasuredHeight() / 2 - child.getMeasuredHeight() / 2) + offsetY;
            int right = getMeasuredWidth() - leftXThreshold + offsetX;
            int bottom = (getMeasuredHeight() / 2 - child.getMeasuredHeight() / 2) + offsetY + child.getMeasuredHeight();
            child.layout(0, top, getMeasuredWidth(), bottom);
        }
    }

    public void setCurrentState(final DragState state) {
        // The previous state is kept so an event fires only on a real change. post() delivers it
        // on the UI thread even when it is called from the settle timer's thread.
        final DragState currentState = this.currentState;
        this.currentState = state;
        if (currentState != state) {
            this.post(new Runnable() {
                @Override
                public void run() {
                    EventBus.post(new DragStateEvent(state));
                }
            });
        }
    }

    public static class DragStateEvent extends BaseModel {
        public final DragState state;
        DragStateEvent(DragState state) {
            this.state = state;
        }
    }

    class SettleTimer extends Timer {
        private final int maxSpeed = 6;
        private TimerTask task;
        private final int speed;

        /**
         * Each tick moves both offsets speed px toward zero, then snaps offsetY to 0 once it is
         * within speed. When both are zero it cancels the timer and resets state.
         */
        SettleTimer(final Handler handler) {
            speed = computeSpeed();

            task = new TimerTask() {
                @Override
                public void run() {
                    Message msg = new Message();

                    if (offsetX > 0) {
                        offsetX = offsetX - speed;
                    } else if (offsetX < 0) {
                        offsetX = offsetX + speed;
                    }

                    if (offsetY > 0) {
                        offsetY = offsetY - speed;
                    } else if (offsetY < 0) {
                        offsetY = offsetY + speed;
                    }

                    // Views must not be touched from the timer thread, so an empty message asks
                    // RedrawHandler to relayout and refresh alpha.
                    handler.sendMessage(msg);

                    // Trace with speed 6 from offsetY 100: 94, 88, ... 10, then 4, which snaps to
                    // 0.
                    offsetY = Math.abs(offsetY) <= speed ? 0 : offsetY;


                    if (offsetX == 0 && offsetY == 0) {
                        cancel();
                        resetState();
                    }
                }
            };
        }

        private int computeSpeed() {
            int resSpeed = getResources().getDimensionPixelSize(R.dimen.viewer_animation_speed);
            // The speed comes from a dimension resource in pixels and is capped at 6 px per tick.
            return resSpeed > maxSpeed ? maxSpeed : resSpeed;
        }

        public void start() {
            // The first run is immediate, and later runs follow every 1 ms.
            schedule(task, 0, 1);
        }
    }

    /**
     * Built during field initialisation with no Looper argument, it handles messages on the thread
     * that constructed the view.
     */
    class RedrawHandler extends Handler {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            requestLayout();
            backgroundLayout.setAlpha(getBackgroundAlpha());
        }
    }

}
