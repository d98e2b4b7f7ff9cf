package com.naver.glink.android.sdk.ui.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Window;

/**
 * A ProgressDialog with a spinner and no title, which the user cannot cancel.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
    }
}
