/*
 * Keeps a process-wide registry of interstitial adapters keyed by provider name, plus
 * per-placement state: the adapter that currently holds a cached interstitial and the placements
 * marked for cancellation. initInstance must run before getInstance returns anything but null. It
 * always registers the default provider under "vp" and adds the optional providers only when their
 * SDK classes load. The default adapter handed to the backup-ad path is a separate instance tied
 * to the current session key.
 */
package com.elbelor.sdk.ad.adapter;

import android.os.Build;

import com.elbelor.sdk.SessionManager;
import com.elbelor.sdk.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AdAdapterSelector {
	/**
	 * Map key under which the built-in adapter is always registered.
	 */
	private static final String DEFAULT_PROVIDER = "vp";
	
	/**
	 * Stays null until initInstance runs; every getInstance caller depends on that order.
	 */
	private static AdAdapterSelector instance;
	
	private String latestSessionKey;
	/**
	 * Paired with latestSessionKey: the default adapter is kept until the session key changes.
	 */
	private AdAdapter latestAdapter;
	
	private Map<String, AdAdapter> adapterMap = new HashMap<String, AdAdapter>();
	/**
	 * Maps a placement to the adapter that reported a cached interstitial for it; at most one
	 * adapter per placement.
	 */
	private Map<String, AdAdapter> cachedAdapter = new HashMap<String, AdAdapter>();
	
	/**
	 * Placements marked for cancellation; only membership is tracked, so adding a placement twice
	 * has no extra effect.
	 */
	private Set<String> cancelPlacements = new HashSet<String>();
	
	private AdAdapterSelector() { }
	
	private AdAdapter createDefaultAdAdapter() {
		return new ElbeLorAdAdapter();
	}

	public static AdAdapterSelector getInstance() {
		return instance;
	}
	
	/**
	 * Only the first call builds the instance and its map; later calls return without changing the
	 * registered adapters.
	 */
	public static void initInstance() {
		if (instance == null) {
			instance = new AdAdapterSelector();
			
			/* Build ad adapter map */
			instance.adapterMap.put(DEFAULT_PROVIDER, new ElbeLorAdAdapter());
			
			// An optional provider is registered only when its SDK class can be loaded; when the
			// class is absent, Class.forName throws, the exception is swallowed, and the provider
			// key is never added.
			try {
				if (Class.forName("com.google.android.gms.ads.InterstitialAd") != null) {
					instance.adapterMap.put("adx", new GoogleAdXAdapter());
				}
			}
			catch (Exception ignored) {
			}
			
			try {
				// Besides the class check, this provider needs API level 11 (Honeycomb) or higher,
				// and the AdColony one below needs level 14 (Ice Cream Sandwich).
				if (Class.forName("com.facebook.ads.InterstitialAd") != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					instance.adapterMap.put("facebook", new FacebookAudienceNetworkAdapter());
				}
			}
			catch (Exception ignored) {
			}
			
			try {
				if (Class.forName("com.adcolony.sdk.AdColony") != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					instance.adapterMap.put("adcolony", new AdColonyAdapter());
				}
			}
			catch (Exception ignored) {
			}
		}
	}

	/**
	 * Returns null for any provider name that was not registered, including optional providers
	 * whose SDK is missing.
	 */
	public AdAdapter getAdAdapter(String provider) {
		return adapterMap.get(provider);
	}

	/**
	 * Reads without removing; use popCachedInterstitialAdapter to consume the entry.
	 */
	public AdAdapter getCachedInterstitialAdapter(String placement) {
		return cachedAdapter.get(placement);
	} 
	
	/* 
	 * This adapter will be selected per 'session' and will not be changed until new session starts. 
	 */
	public AdAdapter getDefaultAdAdapter() {
		// A new ElbeLorAdAdapter replaces the held one when none exists yet or the session key
		// changed. Within one session every caller gets the same instance.
		String newSessionKey = SessionManager.getInstance().getSessionKey();
		
		final boolean newAdapterNeeded = latestAdapter == null || StringUtils.isDifferent(newSessionKey, latestSessionKey);
		final AdAdapter adapter = newAdapterNeeded ? createDefaultAdAdapter() : null;
		
		if (adapter != null) {
			latestSessionKey = newSessionKey;
			latestAdapter = adapter;
		}
		
		return latestAdapter;
	}
	
	public boolean isPlacementRegisteredToCancel(String placement) {
		return cancelPlacements.contains(placement);
	}
	
	/**
	 * Removes and returns the entry, so a second pop for the same placement returns null.
	 */
	public AdAdapter popCachedInterstitialAdapter(String placement) {
		return cachedAdapter.remove(placement);
	}
	
	/**
	 * Package-private so only adapters in this package register themselves; a later push for the
	 * same placement replaces the earlier adapter.
	 */
	void pushCachedInterstitialAdapter(String placement, AdAdapter adapter) {
		cachedAdapter.put(placement, adapter);
	}
	
	public void putPlacementToCancel(String placement) {
		cancelPlacements.add(placement);
	}
	
	public void refresh() {

	}
	
	public void removePlacementToCancel(String placement) {
		cancelPlacements.remove(placement);
	}
}
