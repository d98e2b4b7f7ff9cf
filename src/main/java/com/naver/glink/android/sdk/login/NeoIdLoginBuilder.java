/*
 * Runs a NeoId login from the builder options by branching on the token manager's state after
 * init. An existing token is reported as success at once. Without one, there are three outcomes:
 * the login is refused when prompts are off, the user is sent straight to the NeoId login, or the
 * alert is shown first. Confirming the alert re-runs execute with alertShown set, so the login
 * starts on that second pass. Success also syncs the game user id.
 */
package com.naver.glink.android.sdk.login;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.api.requests.Requests;
import com.naver.glink.android.sdk.login.neoid.NeoIdSdkManager;
import com.naver.glink.android.sdk.ui.AlertDialogFragmentView;

public class NeoIdLoginBuilder extends LoginBuilders.LoginBuilderBase {
    /**
     * Set once the alert is confirmed so that re-entering execute skips the alert. It is never
     * reset, so a reused builder shows the alert at most once.
     */
    private boolean alertShown;

    public NeoIdLoginBuilder(Glink.OnLoggedInListener listener) {
        super(listener);
    }

    /**
     * Reads the context fresh. Without one, neither the listener nor the user-id sync runs.
     */
    private void notifyResult(boolean success) {
        Context context = SdkUtils2.getContext();
        if (context != null) {
            if (listener != null) {
                listener.onLoggedIn(success);
            }
            if (success) {
                Requests.syncGameUserId(context);
            }
        }
    }

    @Override
    public void execute() {

        final Context context = SdkUtils2.getContext();
        if (context != null) {
            LoginHelper.LoginType.NEO_ID.init(context);

            NeoIdSdkManager.NeoIdTokenState state = NeoIdSdkManager.getTokenState();
            // States other than NEED_LOGIN and OK end without informing the listener.
            switch (state) {
                case NEED_LOGIN:
                    if (!showDialog) {
                        notifyResult(false);
                    } else {
                        if (TextUtils.isEmpty(alertMessage) || alertShown) {
                            NeoIdSdkManager.login(context, new Glink.OnLoggedInListener() {
                                @Override
                                public void onLoggedIn(boolean success) {
                                    notifyResult(success);
                                }
                            });
                        } else {
                            AlertDialogFragmentView.show(SdkUtils2.getContext(), alertMessage, new AlertDialogFragmentView.ConfirmListener(alertListener) {
                                @Override
                                public void onConfirm(DialogInterface dialog, int which) {
                                    alertShown = true;
                                    execute();
                                }
                            });
                        }
                    }

                    break;
                case OK:
                    notifyResult(true);
                    break;

            }
        }

    }

}
