/*
 * Keeps at most one trash-target overlay, added as a sub-panel window above an activity, that
 * dragged widgets can be dropped onto. show inflates and adds the overlay only when none exists,
 * and close removes it. Detaching from the window also clears the shared instance. isTouchInTrash
 * hit-tests screen coordinates against the trash button, widened by a margin of half the widget
 * size. setBackgoundVisible toggles the highlight background, which starts invisible.
 */
package com.naver.glink.android.sdk.ui.floating;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.naver.glink.android.sdk.R;

public class WidgetTrashLayout extends RelativeLayout {

    private WindowManager.LayoutParams layoutParams;

    private WindowManager windowManager;

    private View trashButton;

    private View trashBackground;

    private Point screenSize;

    // Extra margin around the trash button that still counts as a hit
    private static int touchSlop;

    public WidgetTrashLayout(Context context) {
        super(context);
    }

    public WidgetTrashLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetTrashLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WidgetTrashLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Written by show, close, addToWindow and onDetachedFromWindow; the volatile keyword makes
     * each write visible to other threads.
     */
    private volatile static WidgetTrashLayout instance;

    public static void close() {
        if (instance != null) {
            try {
                // The instance is cleared even when removal throws, so a later show can add a
                // fresh overlay.
                instance.windowManager.removeView(instance);
                instance = null;
            } catch (Exception e) {
                Log.e("glink", "[error] closeFlotingView. " + e.getMessage());
                instance = null;
            }
        }
    }

    public static void show(Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        if (instance == null) {
            // The instance is assigned before it is added, and addToWindow resets it to null if
            // adding fails.
            instance = (WidgetTrashLayout) inflater.inflate(R.layout.widget_trash_layout, null);
            instance.addToWindow(activity);
        }
    }

    public static boolean isShowing() {
        return (instance != null);
    }

    public static boolean isTouchInTrash(int x, int y) {
        if (instance != null) {
            int[] buttons = new int[2];
            instance.trashButton.getLocationOnScreen(buttons);

            // Example: a 150 px button at (500, 100) with a 75 px margin accepts x from 425 to 725
            // and y from 25 to 325, inclusive.
            if ((x >= buttons[0] - touchSlop && x <= buttons[0] + instance.trashButton.getWidth() + touchSlop) &&
                    (y >= buttons[1] - touchSlop && y <= buttons[1] + instance.trashButton.getHeight() + touchSlop)) {
                return true;
            }
        }
        return false;
    }

    public static void setBackgoundVisible(int visible) {
        if (instance != null) {
            instance.trashBackground.setVisibility(visible);
        }
    }

    private void addToWindow(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);

        try {
            layoutParams = new WindowManager.LayoutParams();
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // With gravity LEFT|TOP, x and y are offsets from the top-left corner of the screen.
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

            // Centres a widget-sized window horizontally: a 1080 px screen and a 150 px widget
            // give x = 465.
            layoutParams.x = screenSize.x / 2 - (getResources().getDimensionPixelSize(R.dimen.glink_widget_size_normal) / 2);
            layoutParams.y = getResources().getDimensionPixelSize(R.dimen.glink_trash_top_margine);

            layoutParams.format = PixelFormat.TRANSLUCENT;
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
            // The overlay is not focusable, so key input stays with the activity, and it still
            // receives touches that land outside it.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

            windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            windowManager.addView(this, layoutParams);
            trashButton = findViewById(R.id.btn_trash);
            trashBackground = findViewById(R.id.trash_background);
            trashBackground.setVisibility(INVISIBLE);

            // Set only after the view is added, so the hit test's margin reflects the widget size
            // once an overlay exists.
            touchSlop = getResources().getDimensionPixelSize(R.dimen.glink_widget_size_normal) / 2;
        } catch (Exception e) {
            Log.e("glink", "[error] addToWindow. " + e.getMessage());
            instance = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the instance only if it still points to this view, so a newer overlay is left in
        // place.
        if (instance == this) {
            instance = null;
        }
    }
}
