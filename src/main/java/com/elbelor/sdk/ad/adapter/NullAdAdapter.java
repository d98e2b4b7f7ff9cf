/*
 * Stands in as an adapter with no ad network behind it: the interstitial calls do nothing, no
 * interstitial is ever reported as cached, and every banner request answers noAd straight away.
 */
package com.elbelor.sdk.ad.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.elbelor.sdk.ad.AdFlowListener;
import com.elbelor.sdk.ad.AdRequestOptions;

public class NullAdAdapter extends AdAdapter {
    @Override
    public void cacheInterstitial(Context context, PassbackItem currentItem, @NonNull PassbackController passbackController) {
    }

    @Override
    public boolean hasCachedInterstitial(String originalPlacement, String placement) {
        // Since cacheInterstitial never stores anything, this always reports that nothing is
        // cached.
        return false;
    }

    @Override
    public void openInterstitial(Activity activity, PassbackItem currentItem, @NonNull PassbackController passbackController) {
    }

    @Override
    @WorkerThread
    public void requestAd(@NonNull AdRequestOptions options, PassbackItem currentItem, @NonNull AdFlowListener adFlowListener) {
        // noAd is called directly on the calling thread, not through fromUiThread.
        adFlowListener.noAd();
    }
}
