package com.naver.glink.android.sdk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the panel's content and draws it with the alpha the transparency slider sets, from 0
 * (see-through) to MAX_ALPHA (opaque).
 */
public class TransparentGlinkLayout extends FrameLayout {
    public static final int MAX_ALPHA = 255;

    public TransparentGlinkLayout(Context context) {
        super(context);
    }

    public TransparentGlinkLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransparentGlinkLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setWindowAlpha(int alpha) {
        setAlpha((float) alpha / MAX_ALPHA);
    }
}
