package com.elbelor.sdk.ad.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.elbelor.sdk.AdManager;
import com.elbelor.sdk.ApiManager;
import com.elbelor.sdk.ad.AdFlowListener;
import com.elbelor.sdk.ad.AdRequestOptions;

/**
 * The default "vp" adapter: ads served by the ElbeLor ad server, through AdManager for
 * interstitials and ApiManager for banner and native requests. An item's "contentSeq" extra asks
 * for one content.
 */
class ElbeLorAdAdapter extends AdAdapter {

	@Override
	public void cacheInterstitial(Context context, PassbackItem item, @NonNull PassbackController passbackController) {
		final String placement = item.getOriginalPlacement();
		final String contentSeq = item.getExtra("contentSeq");
		AdManager.getInstance().cacheInterstitial(context, placement, contentSeq, passbackController, new Runnable() {
			@Override
			public void run() {
				// Registered under the key hasCachedInterstitial looks up, before onCachedInterstitial.
				AdAdapterSelector.getInstance().pushCachedInterstitialAdapter(
						AdManager.getCacheKeyWithContentSeq(placement, contentSeq), ElbeLorAdAdapter.this);
			}
		});
	}

	@Override
	public boolean hasCachedInterstitial(String placement, String subIdentifier) {
		return AdManager.getInstance().peekAdContainer(placement, subIdentifier) != null;
	}

	@Override
	public void openInterstitial(Activity activity, PassbackItem item, @NonNull PassbackController passbackController) {
		AdManager.getInstance().openInterstitial(activity, item.getOriginalPlacement(), item.getExtra("contentSeq"), passbackController);
	}

	@Override
	@WorkerThread
	public void requestAd(@NonNull AdRequestOptions adOptions, PassbackItem item, AdFlowListener listener) {
		ApiManager.getInstance().requestAd(adOptions, listener);
	}
}
