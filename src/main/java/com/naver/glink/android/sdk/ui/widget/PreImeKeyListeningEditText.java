/*
 * Adds one optional OnKeyListener that onKeyPreIme consults before the default handling, so a key
 * such as back can be caught while the soft keyboard is up.
 */
package com.naver.glink.android.sdk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * EditText that hands key events to a listener before the IME sees them. A listener returning
 * true consumes the key.
 */
public class PreImeKeyListeningEditText extends EditText {
    private View.OnKeyListener onKeyPreImeListener;

    public PreImeKeyListeningEditText(Context context) {
        super(context);
    }

    public PreImeKeyListeningEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreImeKeyListeningEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnKeyPreImeListener(View.OnKeyListener listener) {
        this.onKeyPreImeListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // When there is no listener, or it returns false, the key goes on to EditText's own
        // pre-IME handling; only keys the listener reports as handled are stopped here.
        if (onKeyPreImeListener != null && onKeyPreImeListener.onKey(this, keyCode, event)) {
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
