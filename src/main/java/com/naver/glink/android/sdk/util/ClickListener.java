package com.naver.glink.android.sdk.util;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that drops a second click arriving within MIN_INTERVAL_MS of the last one, so
 * a double tap does not open a screen or send a request twice.
 */
public abstract class ClickListener implements View.OnClickListener {

    private static final long MIN_INTERVAL_MS = 600;

    private long lastClickTime = -MIN_INTERVAL_MS;

    public ClickListener() {
    }

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime >= MIN_INTERVAL_MS) {
            lastClickTime = now;
            onClicked(v);
        }
    }

    public abstract void onClicked(View v);
}
