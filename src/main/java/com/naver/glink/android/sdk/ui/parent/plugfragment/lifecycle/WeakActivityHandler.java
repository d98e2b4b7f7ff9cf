/*
 * Turns forwarded callbacks into SDK actions. Activity and permission results are posted to the
 * EventBus as RequestActivity events. onDestroy stops the SDK for the activity while it is still
 * reachable. The weak reference keeps the holder from keeping the activity alive. Low-memory,
 * trim, pause and resume callbacks do nothing.
 */
package com.naver.glink.android.sdk.ui.parent.plugfragment.lifecycle;

import android.app.Activity;
import android.content.Intent;

import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.ui.parent.plugfragment.activityresult.RequestActivity;
import com.naver.glink.android.sdk.util.EventBus;

import java.lang.ref.WeakReference;

public class WeakActivityHandler implements LifecycleListener {

    private WeakReference<Activity> activityRef;

    public WeakActivityHandler(Activity activity) {
        this.activityRef = new WeakReference<Activity>(activity);
    }

    @Override
    public void onDestroy() {
        // The stop is skipped once the activity has been garbage-collected.
        if (activityRef != null && activityRef.get() != null) {
            SdkUtils2.stop(activityRef.get(), false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Type is passed as null, so subscribers cannot tell requests apart by type, only by
        // requestCode.
        EventBus.post(new RequestActivity.ActivityResultEvent(requestCode, resultCode, data, null));
    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        EventBus.post(new RequestActivity.PermissionResultEvent(requestCode, permissions, grantResults));
    }

    @Override
    public void onTrimMemory(int level) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

}
