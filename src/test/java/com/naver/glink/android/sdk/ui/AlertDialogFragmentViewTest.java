/*
 * Shows AlertDialogFragmentView on a plain Robolectric activity, presses its buttons and appends
 * each listener call to heard, so the order of calls and the which codes are checked as one
 * string. caller implements only onClick and onDismiss. wrapper is built around caller and
 * overrides only onConfirm. The tests thus show the positive button reaching the wrapper, while
 * the negative falls through to caller's onClick.
 */
package com.naver.glink.android.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.naver.glink.android.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The alert's buttons and what each listener form hears. */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogFragmentViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Each call appends a word and a space. setLength(0) clears it between dialogs.
     */
    private final StringBuilder heard = new StringBuilder();

    /** Hears the buttons through onClick only, as the callers that check "which" do. */
    private final AlertDialogFragmentView.ConfirmListener caller = new AlertDialogFragmentView.ConfirmListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            heard.append("click").append(which).append(' ');
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            heard.append("dismiss ");
        }
    };

    /** Wraps the caller's listener and overrides only the confirm, as the login alert does. */
    private final AlertDialogFragmentView.ConfirmListener wrapper = new AlertDialogFragmentView.ConfirmListener(caller) {
        @Override
        public void onConfirm(DialogInterface dialog, int which) {
            heard.append("confirm ");
        }
    };

    @Test
    public void confirmGoesToTheWrapperAndCancelToTheWrappedListener() {
        AlertDialogFragmentView.show(activity, "Log in?", wrapper);
        press(R.id.positive);
        // Through the wrapper, the positive press is heard as "confirm" and never as the caller's
        // click, and the dismiss still reaches the caller.
        assertEquals("confirm dismiss ", heard.toString());

        heard.setLength(0);
        AlertDialogFragmentView.show(activity, "Log in?", wrapper);
        press(R.id.negative);
        // The negative press reaches the caller's onClick with BUTTON_NEGATIVE (-2), giving
        // "click-2 dismiss ".
        assertEquals("click" + DialogInterface.BUTTON_NEGATIVE + " dismiss ", heard.toString());
    }

    @Test
    public void anAlertHasOnlyTheOkButton() {
        AlertDialogFragmentView.showAlert(activity, "Saved.", caller);
        // The looper runs first so that the dialog exists before its views are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.negative).getVisibility());
        press(R.id.positive);
        // With an alert, the positive press goes to onClick with BUTTON_POSITIVE (-1), since this
        // listener has no onConfirm override.
        assertEquals("click" + DialogInterface.BUTTON_POSITIVE + " dismiss ", heard.toString());
    }

    private void press(int button) {
        // Idling before the click lets the dialog show. Idling after lets the click's posted work
        // and the dismiss run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
