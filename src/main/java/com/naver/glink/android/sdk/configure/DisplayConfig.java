package com.naver.glink.android.sdk.configure;

import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.naver.glink.android.sdk.util.DimenUtils;

/**
 * Sizes of the panel for the current screen. Sizes in the code are design units of a screen whose
 * short side is DESIGN_WIDTH units; scale turns them into pixels of this screen.
 */
public class DisplayConfig {

    private static final float DESIGN_WIDTH = 360f;

    public final boolean landscape;
    /** Size of the glink area in the main window: it fills the window. */
    public final int glinkWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    public final int glinkHeight = ViewGroup.LayoutParams.MATCH_PARENT;
    /** Height of a main home banner. */
    public final int h;
    /** Size of one tab: a bottom bar of five in portrait, a side bar in landscape. */
    public final int tabWidth;
    public final int tabHeight;

    private final Point screenSize;
    private final float unit;

    public DisplayConfig(DisplayMetrics metrics, boolean landscape) {
        this.landscape = landscape;
        screenSize = new Point(metrics.widthPixels, metrics.heightPixels);
        unit = Math.min(metrics.widthPixels, metrics.heightPixels) / DESIGN_WIDTH;
        h = scale(landscape ? 220 : 308);
        tabWidth = landscape ? scale(60) : screenSize.x / 5;
        tabHeight = scale(landscape ? 56 : 50);
    }

    public int scale(int size) {
        return Math.round(size * unit);
    }

    /**
     * Sizes the view to the scaled width and height; MATCH_PARENT and WRAP_CONTENT stay as they are.
     */
    public void resize(View view, int width, int height) {
        DimenUtils.setSize(view, width < 0 ? width : scale(width), height < 0 ? height : scale(height));
    }

    public Point getScreenSize() {
        return new Point(screenSize);
    }

    // Other names callers use for resize and scale.
    public void setSize(View view, int width, int height) { resize(view, width, height); }
    public void scale(View view, int width, int height) { resize(view, width, height); }
    public int toPixel(int size) { return scale(size); }
}
