/*
 * The set of callbacks that LifecycleFragment and RequestActivity forward to; WeakActivityHandler
 * is the implementation they create.
 */
package com.naver.glink.android.sdk.ui.parent.plugfragment.lifecycle;

import android.content.Intent;

public interface LifecycleListener {
    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onLowMemory();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onTrimMemory(int level);

    void onResume();

    void onPause();
}
