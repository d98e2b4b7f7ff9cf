/*
 * Dialog-style fragment view that hosts the main panel. It inflates the main layout, builds the
 * top-bar and transparency holders, and hands the start target from its arguments to the tab
 * setup. Besides the tabs it keeps three overlay states: a WebView custom view, a fullscreen video
 * and a collapsed flag. The Back key unwinds the custom view and the video first, then works
 * through the fragment stack or closes the SDK. MainFragmentHelper reaches it through the fragment
 * stack. collapse hides the dialog without removing it, and handleStartTo shows it again. EventBus
 * registration lasts from onStart to onStop.
 */
package com.naver.glink.android.sdk.ui.main;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.StartTo;
import com.naver.glink.android.sdk.util.BackKeyHelper;
import com.naver.glink.android.sdk.util.EventBus;
import com.naver.glink.android.sdk.util.KeyboardHelper;
import com.naver.glink.android.sdk.ui.parent.plugfragment.DialogFragmentView;
import com.naver.glink.android.sdk.ui.parent.plugfragment.FragmentStackManager;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;
import com.naver.glink.android.sdk.ui.widget.video.PlugVideoView;
import com.naver.glink.android.sdk.ui.write.WriteFragmentView;

public class MainFragmentView extends DialogFragmentView {

    /**
     * newInstance writes the parcelable StartTo under this key, and onCreate reads it back.
     */
    public static final String ARG_START_TO_KEY = "com.naver.glink.ARG_START_TO";

    /**
     * Both holders stay null until onViewCreated runs. MainFragmentHelper reads topBarHolder
     * directly.
     */
    TopBarViewHolder topBarHolder;
    TransparentViewHolder transparentHolder;

    /**
     * Only the initial target from the arguments. Later targets go straight to handleStartTo and
     * never overwrite this field.
     */
    private StartTo startTo;
    /**
     * True while collapse has hidden the dialog. It is passed to TabsHelper.showWrite before
     * handleStartTo clears it.
     */
    private boolean collapsed;
    private ViewGroup customViewLayout;
    private PlugVideoView fullscreenVideoView;
    /**
     * Non-null only while a custom view is shown. It holds the wrapper built in showCustomView,
     * not the WebView's own callback.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;

    public MainFragmentView(Context context) {
        super(context);
    }

    // Depth-first search for the first SurfaceView in the hierarchy.
    private SurfaceView findSurfaceView(ViewGroup group) {
        SurfaceView surfaceView = null;
        // The group passed in is never tested itself, only its descendants, in child order. The
        // result is null for an empty group or when no descendant is a SurfaceView.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                surfaceView = findSurfaceView((ViewGroup) child);
                if (surfaceView != null) {
                    return surfaceView;
                }
            }
            if (child instanceof SurfaceView) {
                surfaceView = (SurfaceView) child;
                return surfaceView;
            }
        }
        return surfaceView;
    }

    public static MainFragmentView newInstance(Context context, StartTo startTo) {
        MainFragmentView fragment = new MainFragmentView(context);
        Bundle args = new Bundle();
        // A null startTo is stored too. onCreate then reads null, and attachTabs receives null.
        args.putParcelable(ARG_START_TO_KEY, startTo);
        fragment.setArguments(args);
        return fragment;
    }

    private void releaseFullscreenVideo() {
        // Back and onStop both come through here. Turning fullscreen off before dropping the
        // reference leaves the video view in its normal state, and a null field makes the call a
        // no-op.
        if (fullscreenVideoView != null) {
            fullscreenVideoView.setFullscreen(false);
            fullscreenVideoView = null;
        }
    }

    private void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        // The flag and the dialog's visibility only change together, through this method.
        setDialogHidden(collapsed);
    }

    @Override
    public View createView(LayoutInflater li) {
        return li.inflate(R.layout.fragment_main, null, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so events arrive only while the fragment is
        // started.
        EventBus.register(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            startTo = args.getParcelable(ARG_START_TO_KEY);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both holders find their views through this fragment's hierarchy, so they can only be
        // built here, after the view has been inflated.
        topBarHolder = new TopBarViewHolder(this);
        topBarHolder.bind(getContext(), SdkUtils2.getDisplayConfig());

        transparentHolder = new TransparentViewHolder(this);
        transparentHolder.bind(getContext(), SdkUtils2.getDisplayConfig());

        customViewLayout = view.findViewById(R.id.custom_view_layout);

        TabsHelper.attachTabs(getContext(), view, startTo);
    }

    public void showCustomView(final View view, final WebChromeClient.CustomViewCallback callback) {
        // Only one custom view can be shown at a time. A second request is refused at once by
        // telling its own callback that it is hidden, and the view already shown stays.
        if (customViewCallback != null) {
            callback.onCustomViewHidden();
            return;
        }

        // The incoming view is cast to ViewGroup, so callers must pass a container. A SurfaceView
        // found inside is raised above the window's other surfaces.
        SurfaceView surfaceView = findSurfaceView((ViewGroup) view);
        if (surfaceView != null) {
            surfaceView.setZOrderOnTop(true);
        }

        customViewLayout.setVisibility(View.VISIBLE);
        customViewLayout.addView(view);

        // The stored wrapper clears the field first, so a later showCustomView is accepted. It
        // then tears the view down and notifies the WebView's callback. hideCustomView and the back
        // key both go through it.
        customViewCallback = new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                customViewCallback = null;
                view.setVisibility(View.GONE);
                customViewLayout.removeView(view);
                customViewLayout.setVisibility(View.GONE);
                callback.onCustomViewHidden();
            }
        };
    }

    @Override
    protected void applyWindowParams(WindowManager.LayoutParams params) {
        if (params != null) {
            // The window is anchored at the origin, fills the width and is one pixel shorter than
            // the screen. For example, a screen 1920 pixels high gives 1919. setFullscreen(false)
            // restores this same height.
            params.x = 0;
            params.y = 0;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = SdkUtils2.getDisplayConfig().getScreenSize().y - 1;
            params.gravity = Gravity.CENTER;
            // With no dimming and a transparent pixel format, the app beneath can show through
            // wherever the panel draws nothing.
            params.dimAmount = 0f;
            params.format = PixelFormat.TRANSPARENT;
            params.windowAnimations = android.R.style.Animation_Dialog;
            // The flags and the soft-input mode are OR-ed into the existing values rather than
            // replacing them.
            params.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN;
            params.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        }
    }

    public void handleStartTo(StartTo startTo) {
        if (startTo != null) {
            // Only ARTICLE and WRITE navigate. Any other type falls through and just un-collapses
            // the panel.
            switch (startTo.type) {
                case ARTICLE:
                    TabsHelper.showLinkArticle(startTo.articleId);
                    break;
                case WRITE:
                    // collapsed is read here before the next step clears it, so showWrite learns
                    // whether the panel was hidden when the call came in.
                    TabsHelper.showWrite(startTo.writingArticle, false, collapsed);
                    break;
            }
        }
        // Runs for every call, including a null target, so any navigate call brings a collapsed
        // panel back.
        setCollapsed(false);
    }

    public void setFullscreen(boolean fullscreen) {
        // Keeps the current width and switches the height between MATCH_PARENT and the
        // one-pixel-short height that applyWindowParams uses.
        setDialogLayout(getWindowParam().width,
                fullscreen ? ViewGroup.LayoutParams.MATCH_PARENT : SdkUtils2.getDisplayConfig().getScreenSize().y - 1);
    }

    public void hideCustomView() {
        if (customViewCallback != null) {
            // Goes through the stored wrapper, which also clears the field and removes the view.
            // With nothing shown this does nothing.
            customViewCallback.onCustomViewHidden();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // A video in fullscreen is taken out of fullscreen whenever the panel stops.
        releaseFullscreenVideo();

        EventBus.unregister(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean dispatched = false;
        // Every Back key event is consumed here. All other keys go to the base class.
        if (BackKeyHelper.isBackPressed(event)) {
            dispatched = true;

            // Each press handles only the first case that applies: the custom view, then the
            // fullscreen video, then the stack-based cases below.
            if (customViewCallback != null) {
                hideCustomView();
            } else if (fullscreenVideoView != null) {
                releaseFullscreenVideo();
            } else if (FragmentStackManager.getInstance().getBackStackCount() > 0) {
                // While the stack is non-empty, an open write fragment gets Back before any pop or
                // close.
                WriteFragmentView writeFragment = TabsHelper.getWriteFragment();
                if (writeFragment != null) {
                    writeFragment.onBackPressed();
                } else if (FragmentStackManager.getInstance().getBackStackCount() == 1) {
                    SdkUtils2.close(getContext());
                } else {
                    FragmentStackManager.getInstance().popBackStack();
                }
            } else {
                // With an empty stack the view is detached from the window before the SDK is
                // closed.
                removeFromWindow();
                SdkUtils2.close(getContext());
            }
        } else {
            dispatched = super.dispatchKeyEvent(event);
        }
        return dispatched;
    }

    public void collapse() {
        // The fragment stays on the stack, so show or resetStartTo can bring it back through
        // handleStartTo.
        setCollapsed(true);
        KeyboardHelper.hideKeyboard(getContext(), this);
    }

    public void setFullscreenVideoView(PlugVideoView videoView) {
        // Only stored here. Back or onStop later takes the video out of fullscreen and clears this
        // field.
        this.fullscreenVideoView = videoView;
    }
}
