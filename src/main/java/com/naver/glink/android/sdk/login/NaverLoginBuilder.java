/*
 * Runs a Naver OAuth login from the stored builder options. execute initialises the library and
 * branches on its token state. With no login it prompts the user, or reports failure at once when
 * prompts are off. With a token it refreshes on a background task, then either reports success or
 * falls back to prompting. Results reach the listener through the one OAuth handler built in the
 * constructor. That handler resets the main screen's start target if the screen is showing,
 * informs the listener and, on success, syncs the game user id. Launching the login activity goes
 * through a connectivity check that can retry itself.
 */
package com.naver.glink.android.sdk.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.api.requests.Requests;
import com.naver.glink.android.sdk.ui.AlertDialogFragmentView;
import com.naver.glink.android.sdk.ui.main.MainFragmentHelper;
import com.naver.glink.android.sdk.ui.parent.ProgressDialogHelper;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.nhn.android.naverlogin.connection.NetworkState;
import com.nhn.android.naverlogin.data.OAuthLoginState;
import com.nhn.android.naverlogin.ui.OAuthLoginActivity;

import java.util.UUID;

public class NaverLoginBuilder extends LoginBuilders.LoginBuilderBase {

    private static final String TAG = "NaverLoginBuilder";
    private final OAuthLoginHandler loginHandler;

    public NaverLoginBuilder(Glink.OnLoggedInListener listener) {
        super(listener);
        // This handler is also installed as the library's static login handler when the login
        // activity starts, so the activity's result arrives here. It reads the context fresh and
        // does nothing if the SDK has none.
        this.loginHandler = new OAuthLoginHandler() {
            @Override
            public void run(boolean success) {
                Context context = SdkUtils2.getContext();
                if (context != null) {
                    if (SdkUtils2.isMainShowing(context)) {
                        MainFragmentHelper.resetStartTo();
                    }
                    if (listener != null) {
                        listener.onLoggedIn(success);
                    }
                    if (success) {
                        Requests.syncGameUserId(context);
                    }
                }
            }
        };
    }

    /**
     * Refreshes the access token off the main thread. It acquires the progress dialog helper under
     * a random per-task id in onPreExecute and releases that same id in onPostExecute.
     */
    private static class RefreshTokenTask extends AsyncTask<Void, Void, String> {

        private final String taskId = UUID.randomUUID().toString();
        private Context context;
        private RefreshCallback callback;

        interface RefreshCallback {
            void onTokenRefreshed(String accessToken);
        }

        RefreshTokenTask(Context context, RefreshCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        protected String refreshToken(Void... params) {
            // Runs on the background thread and returns the new access token. execute's callback
            // treats a null or empty result as a failed refresh.
            return OAuthLogin.getInstance().refreshAccessToken(context);
        }

        protected void deliverResult(String accessToken) {
            if (callback != null) {
                callback.onTokenRefreshed(accessToken);
            }
            // Released only after the callback, so the hold lasts until the result has been
            // handled.
            ProgressDialogHelper.release(taskId);
        }

        @Override
        protected String doInBackground(Void... params) {
            return refreshToken(params);
        }

        @Override
        protected void onPostExecute(String accessToken) {
            deliverResult(accessToken);
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogHelper.acquire(taskId);
        }
    }

    private void promptAndLogin(final Context context) {
        // With prompts disabled, the login is reported as failed straight away and no UI opens.
        if (!showDialog) {
            notifyResult(false);
        } else if (TextUtils.isEmpty(alertMessage)) {
            launchLoginActivity(context, loginHandler);
        } else {
            // Confirming the alert starts the login activity. The caller's alertListener is passed
            // to the ConfirmListener constructor.
            AlertDialogFragmentView.show(context, alertMessage, new AlertDialogFragmentView.ConfirmListener(alertListener) {
                @Override
                public void onConfirm(DialogInterface dialog, int which) {
                    launchLoginActivity(context, loginHandler);
                }
            });
        }
    }

    private void launchLoginActivity(final Context context, final OAuthLoginHandler handler) {
        // When retry is true, the retry callback re-enters this method and repeats the check. The
        // activity starts only on a pass where connectivity is reported.
        boolean networkConnected = NetworkState.checkConnectivity(context, true, new NetworkState.RetryListener() {
            @Override
            public void onResult(boolean retry) {
                if (retry)
                    launchLoginActivity(context, handler);
            }
        });
        if (networkConnected) {
            // This is a static field, so the OAuth activity reports to whichever handler was
            // assigned last; a later builder replaces this one.
            OAuthLogin.mOAuthLoginHandler = handler;

            Intent intent = new Intent(context, OAuthLoginActivity.class);
            // If the SDK main screen is open, it is closed first and the activity starts in a new
            // task.
            if (SdkUtils2.isMainShowing(context)) {
                MainFragmentHelper.closeMainFragment();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    private void notifyResult(boolean success) {
        try {
            // Exceptions from the handler or the listener are logged rather than thrown, so a
            // failing listener cannot break the caller's flow.
            loginHandler.run(success);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    @Override
    public void execute() {

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "login execute");
            Log.d(TAG, "alertMessage: " + alertMessage);
            Log.d(TAG, "handler: " + loginHandler);
        }

        final Context context = SdkUtils2.getContext();
        if (context != null) {
            LoginHelper.LoginType.NAVER.init(context);
            OAuthLogin loginInstance = OAuthLogin.getInstance();

            OAuthLoginState state = loginInstance.getState(context);
            // Only NEED_LOGIN, OK and NEED_REFRESH_TOKEN are handled. Any other state, such as
            // NEED_INIT left over after init, ends without calling the listener.
            switch (state) {
                case NEED_LOGIN:
                    promptAndLogin(context);
                    break;
                case OK:
                case NEED_REFRESH_TOKEN:
                    // Even an OK state is refreshed before success is reported. A missing refresh
                    // token forces a fresh login.
                    String refreshToken = loginInstance.getRefreshToken(context);

                    if (TextUtils.isEmpty(refreshToken)) {
                        promptAndLogin(context);
                    } else {
                        RefreshTokenTask refreshToketTask = new RefreshTokenTask(context, new RefreshTokenTask.RefreshCallback() {
                            @Override
                            public void onTokenRefreshed(String accessToken) {
                                // An empty refreshed token means the refresh failed, so the user
                                // is prompted again instead of being told of success.
                                if (TextUtils.isEmpty(accessToken)) {
                                    promptAndLogin(context);
                                } else {
                                    notifyResult(true);
                                }
                            }
                        });
                        refreshToketTask.execute();
                    }
                    break;
            }
        }
    }
}
