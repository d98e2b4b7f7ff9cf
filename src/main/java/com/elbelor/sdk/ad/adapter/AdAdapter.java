/*
 * Runs the fallback chain for interstitials: each adapter that cannot serve a placement hands the
 * shared PassbackController back to these static helpers, which pop the next PassbackItem and pass
 * the call to that item's own adapter. When the queue is empty, the controller's backup ads are
 * wrapped in an AdContainer on a worker thread and either cached under the default adapter or
 * opened directly. When there are no backup ads either, the matching failure callback fires with
 * an empty-interstitial error. Each pop removes an item, so repeated calls walk the queue forward.
 */
package com.elbelor.sdk.ad.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.elbelor.sdk.AdContainer;
import com.elbelor.sdk.AdManager;
import com.elbelor.sdk.Error.ErrorCode;
import com.elbelor.sdk.ad.AdFlowListener;
import com.elbelor.sdk.ad.AdRequestOptions;
import com.elbelor.sdk.util.SdkUtils;

import java.util.ArrayList;

public abstract class AdAdapter {
	public abstract void cacheInterstitial(Context context, PassbackItem item, @NonNull PassbackController passbackController);
	public abstract boolean hasCachedInterstitial(String placement, String subIdentifier);
	public abstract void openInterstitial(Activity activity, PassbackItem item, @NonNull PassbackController passbackController);

	/**
	 * Runs off the main thread; implementations report the outcome through the listener rather
	 * than a return value.
	 */
	@WorkerThread
	public abstract void requestAd(@NonNull AdRequestOptions adOptions, PassbackItem item, AdFlowListener listener);
	
	/**
	 * Called by adapters to give up on the current item; the next adapter may call back here in
	 * turn, so one cache request can pass through several providers before it ends.
	 */
	public static void cacheInterstitialNext(final Context context, final String placement, PassbackController passbackController) {
		PassbackItem next = passbackController.popPassbackItem();
		
		// A null pop means the passback queue is exhausted; backup ads are the last resort.
		if (next == null) {
			final ArrayList backupAds = passbackController.getBackupAds();
			
			if (!backupAds.isEmpty()) { // Use Backup Ads
				// Building the container and caching its assets run on a worker thread; the cached
				// callback fires only after the assets are cached.
				SdkUtils.runOnWorkerThread(new Runnable() {
					@Override
					public void run() {
						AdContainer container = new AdContainer(placement, backupAds);
						container.cacheAssets(context);
						
						// The backup container is stored with a null sub identifier and the
						// session's default adapter is registered as the placement's cached
						// adapter, so later lookups for this placement resolve to that adapter.
						AdManager.getInstance().putAdContainer(placement, null, container);
						
						AdAdapterSelector.getInstance().pushCachedInterstitialAdapter(
								placement, 
								AdAdapterSelector.getInstance().getDefaultAdAdapter());
						
						AdManager.getInstance().executeCallbackToCachedInterstitial(placement);
					}
				});
			}
			else { // End
				AdManager.getInstance().executeCallbackFailedToCacheInterstitial(placement, ErrorCode.VPErrorTypeEmptyInterstitial);
			}
		}
		else {
			// The popped item carries its own adapter, so control moves to that provider with the
			// same controller and its remaining queue.
			next.getAdAdapter().cacheInterstitial(context, next, passbackController);
		}
	}
	
	/**
	 * Same chain as cacheInterstitialNext, but a backup container is handed straight to
	 * AdManager.treatOpen instead of being registered as cached.
	 */
	public static void openInterstitialNext(final Activity activity, final String placement, PassbackController passbackController) {
		PassbackItem next = passbackController.popPassbackItem();
		
		if (next == null) {
			final ArrayList backupAds = passbackController.getBackupAds();
			
			if (!backupAds.isEmpty()) { // Use Backup Ads
				SdkUtils.runOnWorkerThread(new Runnable() {
					@Override
					public void run() {
						AdContainer container = new AdContainer(placement, backupAds);
						container.cacheAssets(activity);
						
						AdManager.getInstance().treatOpen(activity, container);
					}
				});
			}
			else { // End
				// Reports the failure with the activity, unlike the cache path, which passes only
				// the placement.
				AdManager.getInstance().executeCallbackFailedToOpenInterstitial(activity, placement, ErrorCode.VPErrorTypeEmptyInterstitial);
			}
		}
		else {
			next.getAdAdapter().openInterstitial(activity, next, passbackController);
		}
	}
}
