/*
 * Shows a full-screen, transparent dialog that slides a floating action menu from a touch point to
 * a screen edge and then opens it. A caller gets the single live fragment from newInstance, which
 * returns null while another one is still alive, and sets click and dismiss listeners on it.
 * onCreateView fills the screen size and handler, and onViewCreated then binds item clicks, hides
 * unsupported items and starts the slide animation, which needs both. Closing the menu, tapping
 * the background or pausing dismisses the dialog, and onDismiss notifies the listener and frees
 * the singleton slot.
 */
package com.naver.glink.android.sdk.ui.floating;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.github.clans.fab.AbsFloatingActionMenu;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.util.FeatureChecker;

/**
 * Forwards each menu item click to the listener set by setClickListener.
 */
public class FloatingMenuFragment extends DialogFragment implements View.OnClickListener {

    private class FloatingMenuDialog extends Dialog {

        public FloatingMenuDialog(Context context) {
            super(context);
        }

        public FloatingMenuDialog(Context context, int themeResId) {
            super(context, themeResId);
        }

        protected FloatingMenuDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
            super(context, cancelable, cancelListener);
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
        }
    }

    /**
     * Fixed part of the slide duration in milliseconds, added after scaling by computeDuration.
     */
    private static final int ANIM_OFFSET = 80;

    /**
     * Duration in milliseconds of a slide that covers half the screen height, before ANIM_OFFSET
     * is added.
     */
    private static final int ANIM_SCALE = 160;

    /**
     * Only one menu may exist at a time; onDismiss resets this so newInstance can create the next
     * one.
     */
    private static FloatingMenuFragment instance = null;

    private View rootView;

    /**
     * Display size in pixels, filled in onCreateView and read by the layout math that follows it.
     */
    private Point screenSize = new Point();

    private Handler handler;

    private View.OnClickListener clickListener;

    private DismissListener dismissListener;

    interface DismissListener {
        void onDismissed();
    }


    /**
     * Copies the touch coordinates into a new Point used as the slide's starting position.
     */
    private Point createPoint(int direction, int x, int y) {
        Point p = new Point();
        p.x = x;
        p.y = y;
        return p;
    }

    /**
     * Translates from the start to the end coordinates over the given duration, with no delay;
     * wrapped in an AnimationSet so one listener covers the whole slide.
     */
    private Animation createSlideAnimation(long duration, int xStart, int yStart, int xEnd, int yEnd) {
        TranslateAnimation translateAnimation = new TranslateAnimation(xStart, xEnd, yStart, yEnd);
        translateAnimation.setStartOffset(0);
        translateAnimation.setDuration((int) duration);

        AnimationSet set = new AnimationSet(false);
        set.addAnimation(translateAnimation);
        return set;
    }

    /**
     * Returns null while an earlier fragment has not yet been dismissed, so callers must check for
     * null before showing it. The touch point is stored in the arguments and read back in
     * showMenuAnimated.
     */
    static FloatingMenuFragment newInstance(int x, int y) {
        if (instance == null) {
            Bundle args = new Bundle();

            instance = new FloatingMenuFragment();
            args.putInt("X", x);
            args.putInt("Y", y);
            instance.setArguments(args);
            return instance;
        }
        return null;
    }

    private void bindItemClicks(View rootView) {
        if (rootView != null) {
            View item = rootView.findViewById(R.id.float_item_cafe);
            item.setOnClickListener(this);

            item = rootView.findViewById(R.id.float_item_capture);
            item.setOnClickListener(this);

            item = rootView.findViewById(R.id.float_item_video);
            item.setOnClickListener(this);

            item = rootView.findViewById(R.id.float_item_write);
            item.setOnClickListener(this);

            item = rootView.findViewById(R.id.float_item_trash);
            item.setOnClickListener(this);
        }
    }

    // 0: menu at the bottom, 1: at the top, 2: at the right edge, 3: at the left edge
    private int getOpenDirection(int x, int y) {
        // Any orientation other than portrait or landscape keeps direction 1.
        int direction = 1;
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Example: portrait 1080x1920 touched at y=1500, which is past 960, gives 0, so the
            // menu sits at the bottom.
            direction = (y > screenSize.y / 2) ? 0 : 1;
        } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            direction = (x > screenSize.x / 2) ? 2 : 3;
        }
        return direction;
    }

    /**
     * Picks the corner or edge midpoint where the menu settles for the chosen direction. For
     * example, with a 1080x1920 screen, a 150 px icon and 20 px padding, direction 0 touched at
     * x=900 gives (910, 1750). Any direction outside 0 to 3 leaves (0, 0).
     */
    private Point computeMenuPosition(int direction, int x, int y) {

        int menuIconSize = getResources().getDimensionPixelSize(R.dimen.glink_widget_size_normal);
        int menuIconPadding = getResources().getDimensionPixelSize(R.dimen.glink_widget_padding);
        Point result = new Point();
        switch (direction) {
            case 0:
                if (x > screenSize.x / 2) {
                    result.x = screenSize.x - menuIconSize - menuIconPadding;
                } else {
                    result.x = menuIconPadding;
                }
                result.y = screenSize.y - menuIconSize - menuIconPadding;
                break;
            case 1:
                if (x > screenSize.x / 2) {
                    result.x = screenSize.x - menuIconSize - menuIconPadding;
                } else {
                    result.x = menuIconPadding;
                }
                result.y = menuIconPadding;
                break;

            case 2:
                result.x = screenSize.x - menuIconSize - menuIconPadding;
                // Centres the icon vertically on the right edge.
                result.y = screenSize.y / 2 - (menuIconSize / 2);
                break;

            case 3:
                result.x = menuIconPadding;
                result.y = screenSize.y / 2 - (menuIconSize / 2);
                break;
        }
        return result;
    }

    private void updateVideoItem(View rootView) {
        // Hides the video item unless the device supports recording and the SDK has it enabled.
        boolean showItem = FeatureChecker.isVideoRecordSupported(getActivity()) && SdkUtils2.isVideoRecordEnabled();
        rootView.findViewById(R.id.float_item_video).setVisibility(showItem ? View.VISIBLE : View.GONE);
    }

    private int computeDuration(int yStart, int yEnd) {
        // Integer division happens before the float scaling. Example: yStart 1500, yEnd 1700 on a
        // 1920-tall screen gives 200*100/960 = 20, then 20*160/100 = 32, plus 80 = 112 ms.
        return (int) (Math.abs(yStart - yEnd) * 100 / (screenSize.y / 2) * (float) ANIM_SCALE / 100 + ANIM_OFFSET);
    }

    private void updateCaptureItem(View rootView) {
        boolean isSupport = FeatureChecker.isCaptureSupported(getActivity());
        View item = rootView.findViewById(R.id.float_item_capture);
        if (isSupport) {
            item.setVisibility(View.VISIBLE);
        } else {
            item.setVisibility(View.GONE);
        }
    }

    /**
     * Slides a separate animation view from the touch point to the menu's final position, then
     * swaps it for the real menu. The menu stays hidden until the slide ends, so the user never
     * sees both at once.
     */
    private void showMenuAnimated(final View rootView) {
        final AbsFloatingActionMenu menu = (AbsFloatingActionMenu) rootView.findViewById(R.id.float_menu);
        final View aniView = rootView.findViewById(R.id.ani_view);
        FloatingAnimator.animate(aniView);

        int xStart = getArguments().getInt("X", 0);
        int yStart = getArguments().getInt("Y", 0);

        int direction = getOpenDirection(xStart, yStart);
        Point menuStartPosition = createPoint(direction, xStart, yStart);
        Point menuEndPosition = computeMenuPosition(direction, xStart, yStart);
        int duration = computeDuration(menuStartPosition.y, menuEndPosition.y);

        menu.setVisibility(View.GONE);
        // Closing the menu through its toggle also dismisses the whole dialog.
        menu.setOnMenuToggleListener(new AbsFloatingActionMenu.a() {
            @Override
            public void a(boolean opened) {
                if (!opened) {
                    dismiss();
                }
            }
        });
        Configuration configuration = getResources().getConfiguration();
        // In portrait, a touch on the right half pins the menu to the parent's right edge and
        // passes 0 to setOpenLabel.
        if (xStart > screenSize.x / 2 && configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            menu.setOpenLabel(0);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menu.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        menu.setOpenDirection(direction);
        // Redraws so the new layout rule and open direction take effect before the slide starts.
        rootView.invalidate();

        Animation aniSet = createSlideAnimation(duration, menuStartPosition.x, menuStartPosition.y,
                menuEndPosition.x, menuEndPosition.y);
        aniSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                aniView.setVisibility(View.GONE);
                menu.setVisibility(View.VISIBLE);
                // 애니메이션 종료. 메뉴 오픈
                if (rootView != null) {
                    // Opens the menu after a 20 ms delay on the handler from onCreateView, rather
                    // than in the same frame that makes it visible.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            menu.a(true);
                        }
                    }, 20);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        aniView.startAnimation(aniSet);
        aniView.setVisibility(View.VISIBLE);
    }

    void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Item clicks are dropped when no listener has been set.
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The window features must be requested here, because content has not yet been attached to
        // the dialog.
        Dialog dialog = new FloatingMenuDialog(getActivity(), getTheme());

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.widget_dialog, container, false);
        // Must run before onViewCreated, because the layout and duration math divide by these
        // sizes.
        getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);
        handler = new Handler();

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }

        // Clears the singleton so a later newInstance call can create a new menu.
        instance = null;
        super.onDismiss(dialog);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses every time the host pauses, and allows state loss so the dismissal does not
        // fail after the state has been saved.
        dismissAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() != null) {
            // Stretches the dialog window to cover the whole screen, with a transparent
            // background, so the menu can be placed anywhere on it.
            WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.x = 0;
            layoutParams.y = (screenSize.y / 2);

            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().setWindowAnimations(R.style.widget_show_animation);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A tap on the background outside the menu items dismisses the dialog.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Binding and visibility updates run before the animation, so hidden items are already
        // gone when the menu opens.
        bindItemClicks(rootView);
        updateVideoItem(rootView);
        updateCaptureItem(rootView);
        showMenuAnimated(rootView);
    }
}
