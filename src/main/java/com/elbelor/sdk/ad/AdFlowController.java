/*
 * Drives one ad request through a chain of adapters that all report to one shared AdFlowListener,
 * whose methods run on a worker thread. Passbacks and backup ads reported along the way are queued
 * in this controller. A fill hands the ads to the request's AdListener on the main thread. A no-ad
 * result tries the next queued passback, and once the queue is empty the backup ads are returned,
 * or adNotFound is sent if there are none. requestAd starts the chain.
 */
package com.elbelor.sdk.ad;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.elbelor.sdk.AdContainer;
import com.elbelor.sdk.AdListener;
import com.elbelor.sdk.ad.adapter.AdAdapter;
import com.elbelor.sdk.ad.adapter.PassbackItem;
import com.elbelor.sdk.util.SdkUtils;

import java.util.ArrayList;

public class AdFlowController {
	private ArrayList<PassbackItem> passbacks = new ArrayList<>();
	private ArrayList<Ad> backupAds = new ArrayList<>();
	private AdRequestOptions options;
	private AdFlowListener adFlowListener;
	
	// constructors
	public AdFlowController(AdRequestOptions options) {
		this.options = options;
		
		initListener();
	}
	
	// initializers
	private void initListener() {
		adFlowListener = new AdFlowListener() {
			@Override
			@WorkerThread
			public void addPassbacks(ArrayList<PassbackItem> items) {
				passbacks.addAll(items);
			}
			
			@Override
			@WorkerThread
			public void addBackupAds(ArrayList<Ad> list) {
				backupAds.addAll(list);
			}
			
			@Override
			@WorkerThread
			public void filled(ArrayList<Ad> adList) {
				AdFlowController.this.cacheAndReturnAdList(adList);
			}
			
			@Override
			@WorkerThread
			public void noAd() {
				AdFlowController.this.tryNextPassback();
			}
		};
	}
	
	// private instance methods
	@WorkerThread
	private void tryNextPassback() {
		if (passbacks.size() > 0) {
			// Passbacks are tried in the order they were added, and each one is removed before it
			// runs, so it is never retried.
			PassbackItem item = passbacks.remove(0);
			item.getAdAdapter().requestAd(options, item, adFlowListener);
		} else {
			handleBackupAdOrNoAd();
		}
	}
	
	@WorkerThread
	private void handleBackupAdOrNoAd() {
		final AdListener listener = options.getListener();
		boolean hasBackupAd = backupAds.size() > 0;
		
		if (hasBackupAd) {
			cacheAndReturnAdList(backupAds);
		} else {
			SdkUtils.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.adNotFound();
				}
			});
		}
	}
	
	@WorkerThread
	private void cacheAndReturnAdList(@NonNull final ArrayList<Ad> adList) {
		final boolean callbackBeforeCachingAssets = options.isCallbackBeforeCachingAssets();
		final AdListener listener = options.getListener();
		final String placement = options.getPlacement();
		
		for (Ad ad : adList) {
			// Every returned ad, backup ads included, is flagged as validity-checked before it
			// reaches the listener.
			ad.setValidChecked(true);
		}
		
		// The option only changes the order of steps. When it is false, assets are cached on this
		// thread before adPrepared is posted. When it is true, the callback is posted first and
		// caching runs afterwards, so the listener may see ads whose sources are not yet local.
		if (!callbackBeforeCachingAssets) {
			Impression.cacheAssets(options.getContext(), adList);
		}
		
		SdkUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				listener.adPrepared(new AdContainer(placement, adList));
			}
		});
		
		if (callbackBeforeCachingAssets) {
			Impression.cacheAssets(options.getContext(), adList);
		}
	}
	
	// public instance methods
	@WorkerThread
	public void requestAd(AdAdapter adapter, PassbackItem item) {
		adapter.requestAd(options, item, adFlowListener);
	}
}
