/*
 * Each static show variant ends in showConfirmWithButtons. That method stores the message, the
 * labels and a listener in a fresh view, then shows it; onViewCreated later reads those fields, so
 * they must be set before show. A button with a null label is hidden. A click goes to the
 * listener's onClick with its DialogInterface button code, then the dialog is dismissed.
 * ConfirmListener turns that code into onPositive/onConfirm or onNegative and can forward each
 * call to another listener it wraps.
 */
package com.naver.glink.android.sdk.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.ui.parent.plugfragment.DialogFragmentView;

/**
 * A message with one (OK) or two (OK, cancel) buttons, shown as a dialog of the fragment stack.
 * A button tells the listener and then closes the dialog; the listener hears onDismiss however
 * the dialog closes.
 */
public class AlertDialogFragmentView extends DialogFragmentView {

    /**
     * These four fields are set only in showConfirmWithButtons and read only once the view exists.
     */
    private String message;
    private String positiveText;
    private String negativeText;
    private ConfirmListener listener;

    public AlertDialogFragmentView(Context context) {
        super(context);
    }

    public static void show(Context context, String message) {
        showAlert(context, message, null);
    }

    /**
     * Unlike the two-argument show, this one gives two buttons, confirm and cancel.
     */
    public static void show(Context context, String message, ConfirmListener listener) {
        showConfirm(context, message, listener);
    }

    public static void show(Context context, String message, String positive, String negative, ConfirmListener listener) {
        showConfirmWithButtons(context, message, positive, negative, listener);
    }

    /**
     * The labels come from the R.string.confirm and R.string.cancel resources.
     */
    public static void showConfirm(Context context, String message, ConfirmListener listener) {
        showConfirmWithButtons(context, message, context.getString(R.string.confirm),
                context.getString(R.string.cancel), listener);
    }

    public static void showAlert(Context context, String message) {
        showAlert(context, message, null);
    }

    /**
     * A null negative label leaves only the confirm button.
     */
    public static void showAlert(Context context, String message, ConfirmListener listener) {
        showConfirmWithButtons(context, message, context.getString(R.string.confirm), null, listener);
    }

    public static void showMessage(Context context, String message) {
        showAlert(context, message, null);
    }

    /**
     * A null negative label leaves a single button.
     */
    public static void showConfirmWithButtons(Context context, String message, String positive, String negative,
                                              ConfirmListener listener) {
        AlertDialogFragmentView view = new AlertDialogFragmentView(context);
        view.message = message;
        view.positiveText = positive;
        view.negativeText = negative;
        // An empty ConfirmListener stands in for null, so a button click can call listener.onClick
        // with no null check.
        view.listener = listener != null ? listener : new ConfirmListener();
        // Casting null picks the String overload among the single-argument show methods.
        view.show((String) null);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_alert_dialog, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.message)).setText(message);
        // Both buttons go through bindButton, so the negative one disappears when negativeText is
        // null.
        bindButton((Button) view.findViewById(R.id.positive), positiveText, DialogInterface.BUTTON_POSITIVE);
        bindButton((Button) view.findViewById(R.id.negative), negativeText, DialogInterface.BUTTON_NEGATIVE);
    }

    private void bindButton(Button button, String text, final int which) {
        if (text == null) {
            button.setVisibility(GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener hears the click before dismiss is asked to close the dialog.
                listener.onClick(AlertDialogFragmentView.this, which);
                dismiss();
            }
        });
    }

    @Override
    public void onDialogDismiss(DialogInterface dialog) {
        super.onDialogDismiss(dialog);
        // Clearing the listener after onDismiss means it hears the dismissal at most once, even if
        // this callback runs again.
        if (listener != null) {
            listener.onDismiss(dialog);
            listener = null;
        }
    }

    /**
     * Every button lands in onClick, which tells them apart by which: the positive one goes on to
     * onPositive and onConfirm, any other to onNegative. What a listener does not override goes on
     * to the listener it wraps, if any.
     */
    public static class ConfirmListener implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
        /**
         * May be null; then the default methods do nothing.
         */
        private final ConfirmListener wrapped;

        public ConfirmListener() {
            this(null);
        }

        public ConfirmListener(ConfirmListener wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Any code but BUTTON_POSITIVE goes to onNegative. That covers BUTTON_NEGATIVE and
            // also BUTTON_NEUTRAL.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                onPositive(dialog, which);
            } else {
                onNegative(dialog, which);
            }
        }

        /**
         * A subclass that overrides this without calling super never reaches onConfirm.
         */
        public void onPositive(DialogInterface dialog, int which) {
            onConfirm(dialog, which);
        }

        /**
         * The wrapped listener gets the whole click again, so it dispatches by its own overrides.
         * For example, a positive click runs onClick, onPositive, onConfirm, then the wrapped
         * listener's onClick and its own onPositive.
         */
        public void onConfirm(DialogInterface dialog, int which) {
            if (wrapped != null) {
                wrapped.onClick(dialog, which);
            }
        }

        /**
         * Negative clicks are forwarded the same way, keeping which unchanged.
         */
        public void onNegative(DialogInterface dialog, int which) {
            if (wrapped != null) {
                wrapped.onClick(dialog, which);
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // The dismissal reaches the wrapped listener too, so a chain of wrappers all hear it.
            if (wrapped != null) {
                wrapped.onDismiss(dialog);
            }
        }
    }
}
