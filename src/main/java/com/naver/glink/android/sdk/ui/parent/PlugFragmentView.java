/*
 * Base for SDK screens that adds a shared error panel, event-bus registration and deferred actions
 * on top of FragmentView. When the content view is created, the error panel's retry, login and
 * logout buttons are themed and wired. The three show*Error methods then reveal that panel with a
 * message and exactly one of those buttons, and handleError picks among them from a Response.
 * Between onStart and onStop the view is registered with EventBus. onStart also drains actions
 * that runWhenAttached queued while the view was not attached, and onStop hides the keyboard and
 * the tab progress indicator.
 */
package com.naver.glink.android.sdk.ui.parent;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.util.ClickListener;
import com.naver.glink.android.sdk.util.EventBus;
import com.naver.glink.android.sdk.util.KeyboardHelper;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.login.LoginHelper;
import com.naver.glink.android.sdk.ui.parent.plugfragment.FragmentView;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

abstract public class PlugFragmentView extends FragmentView {

    /**
     * Holds the layout's fragment_error_view; it stays null when the layout has none, and then
     * every show*Error and hideErrorView call shows nothing.
     */
    private ViewGroup errorView;
    // Actions queued until the view is attached; run on start.
    private List<Runnable> pendingActions = new CopyOnWriteArrayList<>();

    public PlugFragmentView(Context context) {
        super(context);
    }

    @NonNull
    public final String getFormattedString(@StringRes int resId, Object... vars) {
        return getContext().getString(resId, vars);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.register(this);
        for (Runnable action : pendingActions) {
            if (action != null) {
                action.run();
            }
        }
        pendingActions.clear();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the panel exists it must contain retry, btn_login and btn_logout views, because the
        // lookups below use them without null checks.
        errorView = (ViewGroup) view.findViewById(R.id.fragment_error_view);
        if (errorView != null) {
            View retryButton = errorView.findViewById(R.id.retry);
            SdkUtils2.getInstance().applyTheme(retryButton);
            // Retry delegates to onRetry, which is empty here unless a subclass overrides it.
            retryButton.setOnClickListener(new ClickListener() {
                @Override
                public void onClicked(View view) {
                    onRetry();
                }
            });

            View loginButton = errorView.findViewById(R.id.btn_login);
            SdkUtils2.getInstance().applyTheme(loginButton);
            loginButton.setOnClickListener(new ClickListener() {
                @Override
                public void onClicked(View view) {
                    // Login starts only when the current login type reports the user as logged
                    // out. onRetry then runs whether or not login succeeded, because the success
                    // flag is not checked.
                    if (!LoginHelper.currentLoginType().isLogin(getContext())) {
                        LoginHelper.currentLoginType().builder(getContext(), new Glink.OnLoggedInListener() {
                            @Override
                            public void onLoggedIn(boolean success) {
                                onRetry();
                            }
                        }).execute();
                    }
                }
            });

            View logoutButton = errorView.findViewById(R.id.btn_logout);
            SdkUtils2.getInstance().applyTheme(logoutButton);
            logoutButton.setOnClickListener(new ClickListener() {
                @Override
                public void onClicked(View view) {
                    // Logs out, then closes the SDK through a runnable handed to SdkUtils2.post
                    // rather than calling close inline.
                    LoginHelper.currentLoginType().logout(getContext());
                    SdkUtils2.post(new Runnable() {
                        @Override
                        public void run() {
                            SdkUtils2.close(getContext());
                        }
                    });

                }
            });

        }
    }

    public void hideKeyboard(EditText editText) {
        KeyboardHelper.hideKeyboard(getContext(), editText);
    }

    /**
     * A login error with a message goes to the login-button mode and a close-member error with a
     * message goes to the logout-button mode. Anything else, including a null response, goes to
     * retry. For example, an isLoginError() error without hasErrorMessage() falls through to
     * showRetryError.
     */
    public void handleError(Response response) {
        if (response != null && response.hasErrorMessage() && response.getError() != null && response.getError().isLoginError()) {
            showLoginError(Response.getErrorMessage(getContext(), response));
        } else if (response != null && response.hasErrorMessage() && response.getError() != null && response.getError().isCloseMemberError()) {
            showLogoutError(Response.getErrorMessage(getContext(), response));
        } else {
            showRetryError(Response.getErrorMessage(getContext(), response));
        }
    }

    public void postEvent(Object event) {
        EventBus.post(event);
    }

    /**
     * Runs the action now when FragmentView's own attached flag is set, and otherwise queues it
     * for the next onStart. Attachment sets that flag before initContent calls onStart, so queued
     * actions run during attachment.
     */
    protected void runWhenAttached(Runnable action) {
        if (isAttachedToWindow()) {
            action.run();
        } else {
            pendingActions.add(action);
        }
    }

    /**
     * A null message falls back to the network_error string through showRetryError, so the panel
     * always shows text; otherwise the message is shown with only the login button visible.
     */
    public void showLoginError(String errorMessage) {
        if (errorMessage == null) {
            showRetryError(getContext().getString(R.string.network_error));
        } else if (errorView != null) {
            TextView message = (TextView) errorView.findViewById(R.id.message);
            message.setText(errorMessage);
            errorView.setVisibility(View.VISIBLE);
            Button retryButton = (Button) errorView.findViewById(R.id.retry);
            retryButton.setVisibility(View.GONE);
            Button loginButton = (Button) errorView.findViewById(R.id.btn_login);
            loginButton.setVisibility(View.VISIBLE);
            Button logoutButton = (Button) errorView.findViewById(R.id.btn_logout);
            logoutButton.setVisibility(View.GONE);
        }
    }

    public void onRetry() {

    }

    public void onVisible() {

    }

    public void onHidden() {

    }

    public void showRetryError(@StringRes int errorMessageId) {
        String errorMessage = getContext().getString(errorMessageId);
        showRetryError(errorMessage);
    }

    /**
     * Works like showLoginError but leaves only the logout button visible; a null message also
     * falls back to retry mode with network_error.
     */
    public void showLogoutError(String errorMessage) {
        if (errorMessage == null) {
            showRetryError(getContext().getString(R.string.network_error));
        } else if (errorView != null) {
            TextView message = (TextView) errorView.findViewById(R.id.message);
            message.setText(errorMessage);
            errorView.setVisibility(View.VISIBLE);
            Button retryButton = (Button) errorView.findViewById(R.id.retry);
            retryButton.setVisibility(View.GONE);
            Button loginButton = (Button) errorView.findViewById(R.id.btn_login);
            loginButton.setVisibility(View.GONE);
            Button logoutButton = (Button) errorView.findViewById(R.id.btn_logout);
            logoutButton.setVisibility(View.VISIBLE);
        }
    }

    @NonNull
    public final String getString(@StringRes int resId) {
        return getContext().getString(resId);
    }

    @Override
    public void onStop() {
        // Reverses onStart's EventBus registration. It also hides this view's keyboard and the tab
        // progress indicator that ProgressDialogHelper.acquire may have shown.
        super.onStop();
        EventBus.unregister(this);
        hideKeyboard();
        TabsHelper.hideProgress();
    }

    /**
     * Shows the message with only the retry button visible. A null message recurses once with the
     * network_error string, which getString does not return as null, so the recursion ends.
     */
    public void showRetryError(String errorMessage) {
        if (errorMessage == null) {
            showRetryError(getContext().getString(R.string.network_error));
        } else if (errorView != null) {
            TextView message = (TextView) errorView.findViewById(R.id.message);
            message.setText(errorMessage);
            errorView.setVisibility(View.VISIBLE);
            Button retryButton = (Button) errorView.findViewById(R.id.retry);
            retryButton.setVisibility(View.VISIBLE);
            Button loginButton = (Button) errorView.findViewById(R.id.btn_login);
            loginButton.setVisibility(View.GONE);
            Button logoutButton = (Button) errorView.findViewById(R.id.btn_logout);
            logoutButton.setVisibility(View.GONE);
        }
    }

    public void hideErrorView() {
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the soft keyboard using this view rather than a specific EditText; onStop calls it.
     */
    public void hideKeyboard() {
        KeyboardHelper.hideKeyboard(getContext(), this);
    }

}
