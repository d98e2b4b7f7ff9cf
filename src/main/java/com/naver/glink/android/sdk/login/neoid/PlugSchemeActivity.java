/*
 * Handles the app's custom-scheme deep link after checking the APK signature. For the
 * "googleLogin" host, it forwards the result extra to the in-app browser activity. The activity
 * finishes itself in every case, whatever the host.
 */
package com.naver.glink.android.sdk.login.neoid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;

public class PlugSchemeActivity extends Activity {
    public static final String EXTRA_RESULT = "result";

    public static final String ACTION_LOGIN_FINISH = "PlugSchemeActivity.ACTION_LOGIN_FINISH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so a mismatch ends the process before the activity is set
        // up.
        checkSignature();
        super.onCreate(savedInstanceState);

        // The launching intent must carry a URI with a host, because a null URI or a null host
        // string makes this code throw.
        Uri uri = getIntent().getData();
        String host = uri.getHost();
        switch (host) {
            case "googleLogin":
                Intent intent = new Intent(this, NeoIdInAppBrowserActivity.class);
                intent.setAction(ACTION_LOGIN_FINISH);
                // SINGLE_TOP with CLEAR_TOP reuses an existing browser instance, removes the
                // activities above it, and delivers this intent to it.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(EXTRA_RESULT, getIntent().getStringExtra(EXTRA_RESULT));
                startActivity(intent);
                break;

            default:

                break;
        }
        this.finish();
    }

    // Kills the process when the APK signature does not match the expected one.
    private void checkSignature() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            // Compares the hash code of the first signing certificate with a fixed value.
            boolean valid = (1961694519 == signatures[0].hashCode());

            if (!valid) {
                android.os.Process.killProcess(android.os.Process.myPid());
                int i = 0 / 0;
            }
        } catch (Throwable ex) {
            // Any failure, such as a missing package or an empty signature array, is rethrown
            // unchecked and crashes the activity.
            throw PlugSchemeActivity.<RuntimeException>sneakyThrow(ex);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
