/*
 * Defines the fluent login-builder contract and a shared base class. The base stores the options
 * that a concrete builder reads when execute runs: whether a prompt may be shown, an optional
 * alert message with its confirm listener, and the result listener that is fixed at construction.
 * The setters only record these values and return the same builder, so calls can be chained before
 * a single execute.
 */
package com.naver.glink.android.sdk.login;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.ui.AlertDialogFragmentView;

public class LoginBuilders {

    public interface LoginBuilder {
        LoginBuilder setShowDialog(boolean showDialog);
        LoginBuilder setMessage(String alertMessage, AlertDialogFragmentView.ConfirmListener alertListener);
        void execute();
    }

    abstract static class LoginBuilderBase implements LoginBuilder {
        protected String alertMessage;
        protected AlertDialogFragmentView.ConfirmListener alertListener;
        /**
         * Defaults to true, so a builder prompts unless told not to; when it is false, both
         * subclasses report a failed login instead of opening any UI.
         */
        protected boolean showDialog = true;
        protected final Glink.OnLoggedInListener listener;

        LoginBuilderBase(Glink.OnLoggedInListener listener) {
            this.listener = listener;
        }

        @Override
        public LoginBuilder setShowDialog(boolean showDialog) {
            this.showDialog = showDialog;
            return this;
        }

        @Override
        public LoginBuilder setMessage(String alertMessage, AlertDialogFragmentView.ConfirmListener alertListener) {
            return configureAlert(alertMessage, alertListener);
        }

        /**
         * setMessage delegates here. A null or empty message makes both subclasses start the login
         * directly without showing an alert.
         */
        public LoginBuilderBase configureAlert(String alertMessage, AlertDialogFragmentView.ConfirmListener alertListener) {
            this.alertMessage = alertMessage;
            this.alertListener = alertListener;
            return this;
        }

    }

}
