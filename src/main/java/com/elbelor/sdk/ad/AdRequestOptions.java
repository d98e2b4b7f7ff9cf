/*
 * Carries the settings of one ad request: placement, dimension, listener, context, how many ads to
 * ask for, and whether the listener is called before assets are cached. The Builder takes the four
 * required values up front and defaults the count to one and the flag to false, which means
 * caching happens before the callback. build copies everything into a new instance. After that,
 * only the listener, the count and the flag can still be changed through setters.
 */
package com.elbelor.sdk.ad;

import android.content.Context;
import android.support.annotation.NonNull;

import com.elbelor.sdk.AdDimension;
import com.elbelor.sdk.AdListener;

import java.lang.ref.WeakReference;

/**
 * You are recommended to use AdRequestOptions.Builder class to create an
 * instance of this class.
 */
public class AdRequestOptions {
	private String placement;
	private AdDimension dimension;
	private AdListener listener;
	private Context context;
	private int numberToRequest;
	private boolean callbackBeforeCachingAssets;
	
	// getters
	@NonNull
	public AdListener getListener() {
		return listener;
	}
	
	@NonNull
	public AdDimension getDimension() {
		return dimension;
	}
	
	public int getNumberToRequest() {
		return numberToRequest;
	}
	
	@NonNull
	public Context getContext() {
		return context;
	}
	
	@NonNull
	public String getPlacement() {
		return placement;
	}
	
	public boolean isCallbackBeforeCachingAssets() {
		return callbackBeforeCachingAssets;
	}
	
	// setters
	public void setListener(@NonNull AdListener listener) {
		this.listener = listener;
	}
	
	public void setNumberToRequest(int numberToRequest) {
		this.numberToRequest = numberToRequest;
	}
	
	public void setCallbackBeforeCachingAssets(boolean callbackBeforeCachingAssets) {
		this.callbackBeforeCachingAssets = callbackBeforeCachingAssets;
	}
	
	public static class Builder {
		/**
		 * The Builder holds the context only weakly, so an unused Builder does not keep it alive.
		 * build stores whatever get() returns at that moment, which is null if the context was
		 * already collected, even though getContext is marked NonNull.
		 */
		private final WeakReference<Context> contextRef;
		private final String placement;
		private final AdDimension dimension;
		private final AdListener listener;
		
		private int numberToRequest = 1;
		private boolean callbackBeforeCachingAssets = false;
		
		public Builder(
				@NonNull Context context,
				@NonNull String placement,
				@NonNull AdDimension dimension,
				@NonNull AdListener listener
		) {
			this.contextRef = new WeakReference<>(context);
			this.placement = placement;
			this.dimension = dimension;
			this.listener = listener;
		}
		
		
		public Builder numberToRequest(int value) {
			numberToRequest = value;
			return this;
		}
		
		public Builder callbackBeforeCachingAssets(boolean value) {
			callbackBeforeCachingAssets = value;
			return this;
		}
		
		public AdRequestOptions build() {
			AdRequestOptions options = new AdRequestOptions();
			
			options.context = contextRef.get();
			options.placement = placement;
			options.dimension = dimension;
			options.setCallbackBeforeCachingAssets(callbackBeforeCachingAssets);
			options.setListener(listener);
			options.setNumberToRequest(numberToRequest);
			
			return options;
		}
	}
}
