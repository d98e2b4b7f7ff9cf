package com.naver.glink.android.sdk.util;

import android.view.KeyEvent;

public class BackKeyHelper {

    /** The back key was released (a whole press, not its down half). */
    public static boolean isBackPressed(KeyEvent event) {
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
    }
}
