/*
 * Runs one SDK request and then finishes: it launches a wrapped intent for a result, asks for
 * runtime permissions, or opens the overlay permission screen. onCreate picks the branch from the
 * incoming intent's action. Each result callback is forwarded to a WeakActivityHandler, which
 * posts an ActivityResultEvent or PermissionResultEvent on the EventBus. Every result callback
 * ends in finish(), so one instance serves one request. RequestLauncher builds the starting intent
 * with the BUNDLE_INTENT and BUNDLE_REQ_CODE extras.
 */
package com.naver.glink.android.sdk.ui.parent.plugfragment.activityresult;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.ui.main.MainFragmentHelper;
import com.naver.glink.android.sdk.ui.parent.plugfragment.lifecycle.LifecycleListener;
import com.naver.glink.android.sdk.ui.parent.plugfragment.lifecycle.WeakActivityHandler;

public class RequestActivity extends Activity {

    /**
     * Request code for the overlay settings screen. It is also passed straight to onActivityResult
     * when the permission is already granted, so subscribers see the same code either way.
     */
    public static final int OVERLAY_REQUEST_CODE = 10001;
    /**
     * Used both as an action value matched in onCreate and as the extra key under which
     * requestPermissionsFromIntent reads the permission bundle.
     */
    public static final String REQ_PERMISSION_ACTION = "REQ_PERMISSON";
    public static final String OVERLAY_ACTION = "OVERLAY_PERMISSION";
    /**
     * Key, inside that bundle, for the String array of permissions to request.
     */
    public static final String BUNDLE_REQ_PERMISSION = "BUNDLE_REQ_PERMISSION";
    public static final String BUNDLE_REQ_CODE = "BUNDLE_REQ_CODE";
    /**
     * Key for the wrapped intent that the ACTION_PICK branch starts for a result.
     */
    public static final String BUNDLE_INTENT = "BUNDLE_INTENT";

    /**
     * Created in onCreate. It receives every activity and permission result before the activity
     * finishes.
     */
    private LifecycleListener listener;
    private String type;

    public RequestActivity() {
    }

    // 서명 해시가 다르면 프로세스를 종료한다.
    private void verifySignature() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (1961694519 != info.signatures[0].hashCode()) {
                Process.killProcess(Process.myPid());
                int crash = 0 / 0;
            }
        } catch (Throwable th) {
            // Any failure, including a failed package lookup, is rethrown unchanged. onCreate then
            // aborts before super.onCreate runs.
            throw sneakyThrow(th);
        }
    }

    // 검사 예외를 감싸지 않고 그대로 다시 던진다.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so checked exceptions escape without being declared.
        // The RuntimeException return type lets callers write "throw sneakyThrow(th)" and satisfy
        // the compiler.
        throw (T) thrown;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * On API 23 and above, the settings screen opens only if overlays are not yet allowed.
     * Otherwise a synthetic RESULT_OK is fed to onActivityResult, so listeners get the same event
     * and the activity finishes. Below API 23 it finishes without posting any event.
     */
    private void showOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(i, OVERLAY_REQUEST_CODE);
            } else {
                onActivityResult(OVERLAY_REQUEST_CODE, Activity.RESULT_OK, null);
            }
        } else {
            finish();
        }
    }

    private void handleOverlayResult(int requestCode, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {

            }
        }
    }

    /**
     * The permission array and request code come from the bundle stored under
     * REQ_PERMISSION_ACTION. The system answers through onRequestPermissionsResult, which forwards
     * the result and finishes. Below API 23 it finishes without posting an event.
     */
    private void requestPermissionsFromIntent(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (intent != null) {
                Bundle bundle = intent.getBundleExtra(REQ_PERMISSION_ACTION);
                requestPermissions(bundle.getStringArray(BUNDLE_REQ_PERMISSION),
                        bundle.getInt(BUNDLE_REQ_CODE));
            }
        } else {
            finish();
        }
    }

    private void launchIntentForResult(Intent dataIntent, int requestCode) {
        if (dataIntent != null) {
            startActivityForResult(dataIntent, requestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MainFragmentHelper.resetStartTo();
        if (listener != null) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
        // Finishing after forwarding keeps the activity to a single request. This also applies to
        // the synthetic overlay result.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The signature check runs before super.onCreate and before any request is handled.
        verifySignature();
        super.onCreate(savedInstanceState);
        // The listener must exist before the switch. The overlay branch can call onActivityResult
        // synchronously from inside onCreate.
        listener = new WeakActivityHandler(this);
        Intent intent = getIntent();
        if (intent != null) {
            setContentView(R.layout.activity_request);
            String action = intent.getAction();
            // RequestLauncher copies the action from the wrapped intent. That copied action is
            // what routes the request here.
            if (action == null) {
                finish();
                return;
            }
            type = intent.getType();
            switch (action) {
                // Only wrapped intents whose own action is ACTION_PICK reach this branch. The
                // request code falls back to 0 if the extra is absent. Any other copied action
                // falls to default and finishes.
                case Intent.ACTION_PICK:
                    Intent dataIntent = intent.getParcelableExtra(BUNDLE_INTENT);
                    launchIntentForResult(dataIntent, intent.getIntExtra(BUNDLE_REQ_CODE, 0));
                    break;
                case REQ_PERMISSION_ACTION:
                    requestPermissionsFromIntent(intent);
                    break;
                case OVERLAY_ACTION:
                    showOverlayPermission();
                    break;
                default:
                    finish();
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Forwards the result to the EventBus via the listener, then finishes regardless of the grant
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (listener != null) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        finish();
    }

    /**
     * EventBus payload for an activity result. WeakActivityHandler always passes null for type.
     */
    public static class ActivityResultEvent {
        public int requestCode;
        public int resultCode;
        public Intent data;
        public String type;

        public ActivityResultEvent(int requestCode, int resultCode, Intent data, String type) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
            this.type = type;
        }
    }

    /**
     * EventBus payload for a runtime permission result. The arrays are stored as received.
     */
    public static class PermissionResultEvent {
        public int requestCode;
        public String[] permissions;
        public int[] grantResults;

        public PermissionResultEvent(int requestCode, String[] permissions, int[] grantResults) {
            this.requestCode = requestCode;
            this.permissions = permissions;
            this.grantResults = grantResults;
        }
    }

}
