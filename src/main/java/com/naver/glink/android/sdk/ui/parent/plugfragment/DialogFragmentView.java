/*
 * Presents a FragmentView inside its own Dialog window, while FragmentStackManager transactions
 * drive its lifecycle. show adds the view to the stack under a tag. addToWindow builds a
 * title-less transparent dialog with this view as content, applies centered wrap-content window
 * parameters and shows it; removeFromWindow detaches the view and dismisses the dialog. dismiss
 * and cancel both remove the view through a transaction rather than closing the dialog directly.
 * Key events from the dialog are routed to this view, so back presses pop the stack or close the
 * SDK.
 */
package com.naver.glink.android.sdk.ui.parent.plugfragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.util.BackKeyHelper;

public class DialogFragmentView extends FragmentView implements android.content.DialogInterface {

    public static final String TAG = DialogFragmentView.class.getSimpleName();

    /**
     * Parameters of the shown dialog's window; outside service mode they are reused across
     * addToWindow calls until onDestroy clears them.
     */
    private WindowManager.LayoutParams windowParams;
    private Dialog dialog;
    private boolean canceledOnTouchOutside;
    /**
     * A view whose on-screen bounds count as inside for touch-outside dismissal; when it is null,
     * every touch counts as inside.
     */
    private View touchOutsideView;
    private String tag;

    public DialogFragmentView(Context context) {
        super(context);
    }

    /**
     * Edges are inclusive: a 50x40 view at screen position (100, 200) contains x from 100 to 150
     * and y from 200 to 240.
     */
    private boolean isInside(View v, int x, int y) {
        if (v == null) return true;
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        return x >= loc[0] && x <= loc[0] + v.getWidth()
                && y >= loc[1] && y <= loc[1] + v.getHeight();
    }

    private Dialog createDialog() {
        Dialog dialog = new KeyDispatchDialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(this);
        return dialog;
    }

    protected void setDialogLayout(int width, int height) {
        if (dialog != null) {
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onInit(Context context) {
        super.onInit(context);
        canceledOnTouchOutside = false;
        // An empty click listener still makes the view clickable, so it consumes touches and
        // onTouchEvent receives ACTION_UP.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    public void onDialogDismiss(DialogInterface dialog) {

    }

    protected void applyWindowParams(WindowManager.LayoutParams params) {
        if (params == null) return;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        params.dimAmount = 0.6f;
        params.format = PixelFormat.TRANSPARENT;
        params.windowAnimations = android.R.style.Animation_Dialog;
        // Overwrites all flags, including any copied from the service window; the window type set
        // in addToWindow is left as it is.
        params.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    }

    public void show(String tag) {
        if(tag == null) {
            // A missing tag becomes the class name plus the current milliseconds, so untagged
            // shows get distinct back-stack entries unless two fall in the same millisecond.
            tag = this.getClass().getSimpleName() + System.currentTimeMillis();
        }
        setTag(tag);
        FragmentStackManager.FragmentTransaction transaction = FragmentStackManager.getInstance().beginTransaction();
        transaction.add(this, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    @Override
    public void addToWindow() {
        super.addToWindow();
        // A second attach while a dialog is still live dismisses the old dialog before a new one
        // replaces it.
        if (isAttachedToWindow() && dialog != null) {
            Log.e(TAG, "This FragmentView is aleady added to window!");
            dialog.dismiss();
        }
        try {
            if (SdkUtils2.isServiceMode(getContext())) {
                WindowManager.LayoutParams serviceWindowParams = SdkUtils2.getServiceWindowParams(getContext());
                if (serviceWindowParams != null) {
                    // Copies the service window's parameters; applyWindowParams then overrides
                    // size, gravity, dim, format, animation and flags.
                    windowParams = new WindowManager.LayoutParams();
                    windowParams.copyFrom(serviceWindowParams);
                    Log.d(TAG, "copy from service window");
                }
            }
            if (windowParams == null) {
                windowParams = new WindowManager.LayoutParams();
                if (SdkUtils2.isServiceMode(getContext())) {
                    windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }
            }
            dialog = createDialog();
            applyWindowParams(windowParams);
            dialog.getWindow().setAttributes(windowParams);
            // Keeps the dialog window's own attribute object, so getWindowParam returns what the
            // window actually uses.
            windowParams = dialog.getWindow().getAttributes();
            dialog.show();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void removeFromWindow() {
        try {
            if (dialog != null) {
                // Takes this view out of the dialog before dismissing it; if the content frame is
                // missing, replacing the content with an empty view detaches it instead.
                ViewGroup parent = (ViewGroup) dialog.findViewById(android.R.id.content);
                if (parent != null) {
                    parent.removeView(this);
                } else {
                    dialog.setContentView(new View(getContext()));
                }
                dialog.dismiss();
            }
            removeAllViews();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
    }

    @Override
    public void cancel() {
        FragmentStackManager.FragmentTransaction transaction = FragmentStackManager.getInstance().beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }

    @Override
    public void onDestroy() {
        // Called from FragmentView.onDetachedFromWindow; the onDialogDismiss hook runs before the
        // parent's onDestroy.
        windowParams = null;
        touchOutsideView = null;
        tag = null;
        onDialogDismiss(this);
        super.onDestroy();
    }

    @Override
    public void dismiss() {
        FragmentStackManager.FragmentTransaction transaction = FragmentStackManager.getInstance().beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }

    // Forwards the dialog's key events to this view.
    private class KeyDispatchDialog extends Dialog {

        public KeyDispatchDialog(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            DialogFragmentView.this.dispatchKeyEvent(event);
            return true;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(BackKeyHelper.isBackPressed(event)) {
            // Back pops the top stack entry when one exists; with an empty back stack it removes
            // this dialog and closes the SDK. Either way the event is consumed.
            if (FragmentStackManager.getInstance().getBackStackCount() > 0) {
                FragmentStackManager.getInstance().popBackStack();
            } else {
                dismiss();
                SdkUtils2.close(getContext());
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void initContent() {
        super.initContent();
        requestFocus();
    }

    @Override
    public String getTag() {
        return tag;
    }

    public WindowManager.LayoutParams getWindowParam() {
        return windowParams;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Dismisses only when the finger lifts outside touchOutsideView, using raw screen
        // coordinates to match the on-screen bounds in isInside.
        if (canceledOnTouchOutside
                && event.getAction() == MotionEvent.ACTION_UP
                && !isInside(touchOutsideView, (int) event.getRawX(), (int) event.getRawY())) {
            dismiss();
        }
        return super.onTouchEvent(event);
    }

    public void setCanceledOnTouchOutside(boolean cancel, View view) {
        this.touchOutsideView = view;
        this.canceledOnTouchOutside = cancel;
    }

    protected void setDialogHidden(boolean isHidden) {
        if (dialog != null) {
            if (isHidden) {
                dialog.hide();
            } else {
                dialog.show();
            }
        }
    }

    @Override
    public void setTag(Object tag) {
        if(tag instanceof String) {
            this.tag = (String)tag;
        }
        super.setTag(tag);
    }
}
