/*
 * Emulates a fragment lifecycle on a FrameLayout, driven by window attachment instead of a
 * FragmentManager. Attaching sets the attached flag and runs initContent: onCreate, then
 * createView, then adding the returned view centered at full size, then onViewCreated and onStart.
 * Detaching reverses this: onStop if started, onDestroy, notifying FragmentStackManager, then
 * clearing the parent view and arguments. Saved view state is wrapped in a Bundle and passed to
 * onCreate and onViewCreated on the next attach.
 */
package com.naver.glink.android.sdk.ui.parent.plugfragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

public class FragmentView extends FrameLayout {

    private static final String TAG = "PlugView";
    private static String SUPER_STATE_KEY = "bundle_super";

    protected Bundle savedState;
    /**
     * The attachment flag that isAttachedToWindow returns; it is set in onAttachedToWindow before
     * initContent and cleared first on detach.
     */
    private boolean attached;
    boolean started;
    private Bundle arguments;
    private ViewGroup parentView;

    public FragmentView(Context context) {
        super(context);
        onInit(context);
    }

    public View createView(LayoutInflater inflater) {
        return null;
    }

    protected void onInit(Context context) {

    }

    public void onCreate(Bundle savedInstanceState) {

    }

    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    protected void showItemsDialog(String tag, String title, List<String> items) {
        // Dialog requests are dropped silently while this view is not attached.
        if (isAttachedToWindow()) {
            ItemsDialogFragmentView.show(getContext(), tag, title, items);
        }
    }

    protected void showItemsDialog(String tag, String title, List<String> items, int selectedIndex) {
        if (isAttachedToWindow()) {
            ItemsDialogFragmentView.showWithIndex(getContext(), tag, title, items, selectedIndex);
        }
    }

    protected void showActionsDialog(String title, List<Pair<String, Runnable>> actions) {
        showActionsDialog(title, actions, -1);
    }

    protected void showActionsDialog(String title, List<Pair<String, Runnable>> actions, int selectedIndex) {
        if (isAttachedToWindow()) {
            ItemsDialogFragmentView.showWithActions(getContext(), title, actions, selectedIndex);
        }
    }

    public void addToWindow() {

    }

    public void removeFromWindow() {
        if (parentView != null) {
            parentView.removeView(this);
        }
    }

    public boolean isStarted() {
        return started;
    }

    public void onStart() {
        started = true;
    }

    public void onStop() {
        started = false;
    }

    public void onDestroy() {

    }

    @Override
    public void dispatchWindowFocusChanged(boolean hasFocus) {
        super.dispatchWindowFocusChanged(hasFocus);
    }

    public void initContent() {
        onCreate(savedState);
        View view = createView((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        if (view != null) {
            FrameLayout.LayoutParams lp = createLayoutParams();
            lp.gravity = Gravity.CENTER;
            addView(view, lp);
        }
        // onViewCreated runs even when createView returned null, so subclasses get a null view in
        // that case.
        onViewCreated(view, savedState);
        // The started guard keeps onStart from running twice if initContent is called again while
        // the view is started.
        if (!isStarted()) {
            onStart();
        }
    }

    public Bundle getArguments() {
        return arguments;
    }

    /**
     * Follows getFocusedChild down from this view and returns the first view that itself has
     * focus, or null if the chain ends without one.
     */
    public View getDeepestFocusedChild() {
        View v = this;
        while (v != null) {
            if (v.isFocused()) {
                return v;
            }
            if (v instanceof ViewGroup) {
                v = ((ViewGroup) v).getFocusedChild();
            } else {
                v = null;
            }
        }
        return null;
    }

    public ViewGroup getParentView() {
        return parentView;
    }

    @Override
    public boolean isAttachedToWindow() {
        return attached;
    }

    protected FrameLayout.LayoutParams createLayoutParams() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        initContent();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        // onStop runs only if onStart did, matching the guard in initContent.
        if (isStarted()) {
            onStop();
        }
        onDestroy();
        // The stack manager is notified after onDestroy, and the parent and arguments are cleared
        // last, so onStop and onDestroy can still read them.
        FragmentStackManager.getInstance().detachFragment(this);
        FragmentStackManager.getInstance().popBackStackFor(this);
        parentView = null;
        arguments = null;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!isAttachedToWindow()) {
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // onSaveInstanceState here always returns a Bundle, so any other state goes to the
        // superclass unchanged.
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }
        // Kept for the next initContent; a Bundle with no nested super state is passed to the
        // superclass as it is.
        savedState = (Bundle) state;
        Parcelable superState = savedState.getParcelable(SUPER_STATE_KEY);
        if (superState != null) {
            super.onRestoreInstanceState(superState);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Replaces savedState with a fresh Bundle that holds only the superclass state under
        // SUPER_STATE_KEY.
        savedState = new Bundle();
        Parcelable superState = super.onSaveInstanceState();
        savedState.putParcelable(SUPER_STATE_KEY, superState);
        return savedState;
    }

    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }

    public void setParentView(ViewGroup parentView) {
        this.parentView = parentView;
    }

}
