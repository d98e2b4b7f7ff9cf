package com.nhn.android.naverlogin.connection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stand-in for NetworkState of the Naver login SDK (not served on Maven Central): tells whether
 * the device is online and, when it is not, offers a retry.
 */
public class NetworkState {
    public interface RetryListener {
        void onResult(boolean retry);
    }

    public static boolean checkConnectivity(Context context, boolean showRetry, final RetryListener listener) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return true;
        }
        if (showRetry && context instanceof Activity) {
            new AlertDialog.Builder(context).setMessage("No network connection.")
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onResult(true);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onResult(false);
                        }
                    }).show();
        } else if (listener != null) {
            listener.onResult(false);
        }
        return false;
    }
}
