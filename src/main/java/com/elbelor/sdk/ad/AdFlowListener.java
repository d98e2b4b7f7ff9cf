package com.elbelor.sdk.ad;

import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;

import com.elbelor.sdk.ad.adapter.PassbackItem;
import com.elbelor.sdk.util.SdkUtils;

import java.util.ArrayList;
import java.util.List;

abstract public class AdFlowListener {
	/**
	 * Lets code running on the UI thread report results. Every call is re-posted to a worker
	 * thread, so the abstract methods always run there. The passback and backup lists are passed on
	 * by reference; a filled list is copied into an ArrayList.
	 */
	public class UiProxy {
		public UiProxy() {}
		
		@UiThread
		public void addPassbacks(final ArrayList<PassbackItem> passbackItems) {
			SdkUtils.runOnWorkerThread(new Runnable() {
				@Override
				public void run() {
					AdFlowListener.this.addPassbacks(passbackItems);
				}
			});
		}
		
		@UiThread
		public void addBackupAds(final ArrayList<Ad> backupAdList) {
			SdkUtils.runOnWorkerThread(new Runnable() {
				@Override
				public void run() {
					AdFlowListener.this.addBackupAds(backupAdList);
				}
			});
		}
		
		@UiThread
		public void filled(final List<Ad> adList) {
			SdkUtils.runOnWorkerThread(new Runnable() {
				@Override
				public void run() {
					AdFlowListener.this.filled(new ArrayList<>(adList));
				}
			});
		}
		
		@UiThread
		public void noAd() {
			SdkUtils.runOnWorkerThread(new Runnable() {
				@Override
				public void run() {
					AdFlowListener.this.noAd();
				}
			});
		}
	}
	
	private final UiProxy uiProxy;
	
	public AdFlowListener() {
		this.uiProxy = new UiProxy();
	}
	
	@WorkerThread
	public abstract void addPassbacks(ArrayList<PassbackItem> passbackItems);
	
	@WorkerThread
	public abstract void addBackupAds(ArrayList<Ad> backupAdList);
	
	@WorkerThread
	public abstract void filled(ArrayList<Ad> adList);
	
	@WorkerThread
	public abstract void noAd();
	
	/**
	 * Returns the single proxy created with this listener; the same instance is used on every
	 * call.
	 */
	public UiProxy fromUiThread() {
		return uiProxy;
	}
}
