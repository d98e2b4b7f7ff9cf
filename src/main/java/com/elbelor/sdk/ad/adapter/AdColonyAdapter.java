/*
 * Serves interstitials from the AdColony SDK as one step in the passback chain. Placements have
 * the form appId/zone1,zone2, and the first cache or open call parses them to configure the SDK
 * once. Per-placement state in interstitialAdMap records a mode tag ("cache", "open" or "noFill")
 * together with the loaded interstitial, or null while a request is pending. That state decides
 * whether a later call shows the ad, reports an error, or moves to the next adapter. Every SDK
 * call is moved onto the main thread, and rewards are routed through one global SDK reward
 * listener that dispatches to per-zone listeners.
 */
package com.elbelor.sdk.ad.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.v4.util.Pair;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.elbelor.sdk.AdManager;
import com.elbelor.sdk.Error.ErrorCode;
import com.elbelor.sdk.IdentifierManager;
import com.elbelor.sdk.VPReward;
import com.elbelor.sdk.ElbeLor;
import com.elbelor.sdk.ad.AdFlowListener;
import com.elbelor.sdk.ad.AdRequestOptions;
import com.elbelor.sdk.system.AppInfo;
import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class AdColonyAdapter extends AdAdapter {
	private static final String TAG = "AdColonyAdapter";
	
	/* Placement syntax: appId/zoneId1,zoneId2,zoneId3,... */

	private Map<String, Pair<String, AdColonyInterstitial>> interstitialAdMap = new HashMap<>();
	/**
	 * Zones parsed from the placement by configure; when it is empty, the SDK was never configured
	 * and no request is made.
	 */
	private Set<String> checkingZones = new HashSet<>();
	/**
	 * One pending reward listener per zone, each consumed by the global reward listener set in
	 * configure.
	 */
	private Map<String, AdColonyRewardListener> rewardListenerMap = new HashMap<>();
	
	/**
	 * Re-posts itself to the main thread when called from elsewhere, so all state below is touched
	 * from the main thread.
	 */
	@Override
	public void cacheInterstitial(@NonNull final Context context, @NonNull final PassbackItem currentItem, @NonNull final PassbackController passbackController) {
		/* AdColony SDK works in Main Thread */
		if (!SdkUtils.isMainThread()) {
			SdkUtils.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					cacheInterstitial(context, currentItem, passbackController);
				}
			});
			return;
		}
		
		final ElbeLor vp = ElbeLor.getInstance();
		final ElbeLor.ElbeLorListener vpListener = vp.getListener();
		final String originalPlacement = currentItem.getOriginalPlacement();
		
		// Existing state decides the outcome before any new request: a live ad gives an
		// already-cached error, a no-fill or expired ad moves to the next adapter, and a pending
		// request gives a requested-too-soon error.
		Pair<String, AdColonyInterstitial> pair = interstitialAdMap.get(originalPlacement);
		
		if (pair != null) {
			if (pair.second != null && !pair.second.isExpired()) { // Specific error, single exists
				AdManager.getInstance().executeCallbackFailedToCacheInterstitial(
						originalPlacement, ErrorCode.VPErrorTypeCachedInterstitialExists);
			}
			else if (pair.first.equals("noFill") || (pair.second != null && pair.second.isExpired())) { // Try next adapter
				AdAdapter.cacheInterstitialNext(context, originalPlacement, passbackController);
			}
			else { // Specific error by duplicated call
				AdManager.getInstance().executeCallbackFailedToCacheInterstitial(
						originalPlacement, ErrorCode.VPErrorTypeRequestedTooSoon);
			}
			
			return;
		}
		
		// A placeholder with a null ad marks the request as in flight, so an overlapping call
		// falls into the requested-too-soon branch above.
		interstitialAdMap.put(originalPlacement, new Pair<>("cache", (AdColonyInterstitial) null));
		
		configure(context, currentItem); // Configure Ad SDK of provider before request
		
		if (!checkingZones.isEmpty()) {
			// With several zones, only one is requested, and it is whichever the HashSet yields
			// first rather than the first zone in the placement.
			String availableZone = getAnyAvailableZone();
			
			if (StringUtils.isEmpty(availableZone)) {
				AdAdapter.cacheInterstitialNext(context, originalPlacement, passbackController);
				return;
			}
			
			VPLog.d(TAG, "AdColony will request interstitial. (" + availableZone + ")");
			
			putRewardListener(availableZone, currentItem);
			
			// The listener captures this placement and item, so its callbacks update only this
			// placement's entry.
			AdColony.requestInterstitial(availableZone, new AdColonyInterstitialListener() {
				@Override
				public void onRequestFilled(AdColonyInterstitial adColonyInterstitial) {
					VPLog.d(TAG, "AdColony request is filled");
					
					interstitialAdMap.put(originalPlacement, new Pair<>("cache", adColonyInterstitial));
					
					// Registering this adapter lets the rest of the SDK find which provider holds
					// the placement's cached ad.
					AdAdapterSelector.getInstance().pushCachedInterstitialAdapter(originalPlacement, AdColonyAdapter.this);
					AdManager.getInstance().executeCallbackToCachedInterstitial(originalPlacement);
				}

				@Override
				public void onExpiring(AdColonyInterstitial adColonyInterstitial) {
					// Dropping the entry lets the next cache call start a fresh request instead of
					// reporting an error.
					interstitialAdMap.remove(originalPlacement);
				}

				@Override
				public void onClosed(AdColonyInterstitial adColonyInterstitial) {
					// The item's configured reward is sent on close; the zone listener in
					// putRewardListener skips rewards in that case to avoid sending two.
					if (vpListener != null) { // Need to check null explicitly to prevent exception with null
						try {
							vpListener.onClosedInterstitial(vp, originalPlacement);
							
							/* Reward with the values configured for this item */
							if (StringUtils.isNotEmpty(currentItem.getRewardName()) && currentItem.getRewardAmount() > 0) {
								VPReward vpReward = new VPReward(VPReward.RewardType.Video, currentItem.getRewardName(), currentItem.getRewardAmount(), null);
								ArrayList<VPReward> rewardList = new ArrayList<>();
								rewardList.add(vpReward);
								
								vpListener.onRequestedReward(vp, originalPlacement, rewardList);
							}
						}
						catch (Exception ignored) {
						}
					}
					
					interstitialAdMap.remove(originalPlacement);
				}

				@Override
				public void onRequestNotFilled(AdColonyZone zone) {
					VPLog.d(TAG, "AdColony request is not filled"); // We don't need to specify an error type
					// The noFill tag makes the next cache or open call for this placement move
					// straight to the next adapter.
					interstitialAdMap.put(originalPlacement, new Pair<>("noFill", (AdColonyInterstitial) null));
				}

				@Override
				public void onOpened(AdColonyInterstitial ad) {
					if (vpListener != null) { // Need to check null explicitly to prevent exception with null
						try {
							vpListener.onReadyToOpenInterstitial(vp, originalPlacement);
						}
						catch (Exception ignored) {
						}
					}
				}
			});
		}

		// Runs whether or not a request was issued, so the next passback item starts at once while
		// the AdColony request is still pending.
		AdAdapter.cacheInterstitialNext(context, originalPlacement, passbackController);
	}

	/**
	 * True only when a filled, unexpired ad is stored; a pending placeholder or noFill entry gives
	 * false.
	 */
	@Override
	public boolean hasCachedInterstitial(String placement, String subIdentifier) {
		if (StringUtils.isNotEmpty(placement) && interstitialAdMap.containsKey(placement)) {
			Pair<String, AdColonyInterstitial> pair = interstitialAdMap.get(placement);
			return pair.second != null && !pair.second.isExpired(); // If null, will be unknown state
		}
	
		return false;
	}
	
	/**
	 * Mirrors cacheInterstitial, but a live ad is shown directly and the entry is tagged "open".
	 */
	@Override
	public void openInterstitial(@NonNull final Activity activity, @NonNull final PassbackItem currentItem, @NonNull final PassbackController passbackController) {
		/* AdColony SDK works in Main Thread */
		if (!SdkUtils.isMainThread()) {
			SdkUtils.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					openInterstitial(activity, currentItem, passbackController);
				}
			});
			return;
		}
		
		String originalPlacement = currentItem.getOriginalPlacement();
		Pair<String, AdColonyInterstitial> pair = interstitialAdMap.get(originalPlacement);
		
		if (pair != null) {
			if (pair.second != null && !pair.second.isExpired()) { // show
				pair.second.show();
			}
			else if (pair.first.equals("noFill") || (pair.second != null && pair.second.isExpired())) { // Try next adapter
				AdAdapter.openInterstitialNext(activity, originalPlacement, passbackController);
			}
			else { // Specific error by duplicated call
				// This error goes straight to the app listener instead of through AdManager as in
				// the cache path.
				ElbeLor vp = ElbeLor.getInstance();
				ElbeLor.ElbeLorListener vpListener = vp.getListener();

				if (vpListener != null) { // Need to check null explicitly to prevent exception with null
					try {
						vpListener.onFailedToOpenInterstitial(vp, originalPlacement, ErrorCode.VPErrorTypeRequestedTooSoon.getErrorMessage());
					}
					catch (Exception ignored) {
					}
				}
			}
			
			return;
		}
		
		interstitialAdMap.put(originalPlacement, new Pair<>("open", (AdColonyInterstitial) null));

		configure(activity, currentItem); // Configure Ad SDK of provider before request
		
		if (!checkingZones.isEmpty()) {
			String availableZone = getAnyAvailableZone();
			
			if (StringUtils.isEmpty(availableZone)) {
				AdAdapter.openInterstitialNext(activity, originalPlacement, passbackController);
				return;
			}
			
			VPLog.d(TAG, "AdColony will request interstitial. (" + availableZone + ")");
			
			putRewardListener(availableZone, currentItem);
			// Unlike the cache path, this request keeps itself refreshed after expiry or close;
			// see requestNewInterstitial.
			requestNewInterstitial(availableZone, currentItem);
		}
		
		// Like the cache path, this runs whether or not a request was issued.
		AdAdapter.openInterstitialNext(activity, originalPlacement, passbackController); // Try next adapter immediately
	}

	private void configure(@NonNull Context context, PassbackItem item) {
		if (checkingZones.isEmpty()) { // In case that checking zone info has not been retrieved, parse placement
			// Example: "a/z1,z2" gives app id "a" and zones z1 and z2. Any other number of '/'
			// parts, or a context that is not an Activity, leaves the SDK unconfigured and
			// checkingZones empty.
			String[] placementSplit = item.getPlacement().split("/");
			
			if (placementSplit.length == 2 && context instanceof Activity) {
				String appId = placementSplit[0];
				String[] zoneIds = placementSplit[1].split(",");
				
				/* Put zones to check */
				checkingZones.clear();
				checkingZones.addAll(Arrays.asList(zoneIds));
				
				// The user ID is set to the acquired device ID only when an advertising ID is
				// present.
				AdColonyAppOptions options = new AdColonyAppOptions();
				options.setAppVersion(AppInfo.getApplicationVersion());
				
				if (StringUtils.isNotEmpty(IdentifierManager.getInstance().getIfa())) {
					options.setUserID(IdentifierManager.getInstance().acquireDeviceId());
				}
				
				// Configuring needs an Activity, which is why configure skips any other Context
				// and leaves checkingZones empty.
				AdColony.configure((Activity) context, options, appId, zoneIds);
				
				// The SDK accepts one reward listener, so this one looks up the listener
				// registered for the reward's zone; the entry is removed even when none was found,
				// so each registered listener fires at most once.
				AdColony.setRewardListener(new AdColonyRewardListener() {
					@Override
					public void onReward(AdColonyReward adColonyReward) {
						String zoneId = adColonyReward.getZoneID();
						
						AdColonyRewardListener listener = rewardListenerMap.get(zoneId);
						
						if (listener != null) {
							listener.onReward(adColonyReward);
						}
						
						/* Remove already called listener */
						rewardListenerMap.remove(zoneId);
					}
				});
			}
		}
	}
	
	/**
	 * Returns null when no zones are known.
	 */
	private String getAnyAvailableZone() {
		return checkingZones.isEmpty() ? null : checkingZones.iterator().next();
	}
	
	/**
	 * A later call for the same zone replaces the earlier listener, so only the most recent item's
	 * reward rules apply.
	 */
	private void putRewardListener(String zoneId, final PassbackItem currentItem) {
		rewardListenerMap.put(zoneId, new AdColonyRewardListener() {
			@Override
			public void onReward(AdColonyReward adColonyReward) {
				ElbeLor vp = ElbeLor.getInstance();
				ElbeLor.ElbeLorListener vpListener = vp.getListener();

				// Only successful rewards are reported, and only when the app has set a listener.
				if (vpListener != null && adColonyReward.success()) {
					/* Reward values configured for this item, if they exist, have higher priority than AdColony's reward info */
					boolean isRewardInfoInResponse = StringUtils.isNotEmpty(currentItem.getRewardName()) && currentItem.getRewardAmount() > 0;

					// When the item has its own name and a positive amount, the close callback
					// already sent that reward, so nothing is sent here; AdColony's values are
					// used only as a fallback and need a name and an amount above zero.
					if (!isRewardInfoInResponse) {
						String rewardName = adColonyReward.getRewardName();
						int rewardAmount = adColonyReward.getRewardAmount();

						if (StringUtils.isNotEmpty(rewardName) && rewardAmount > 0) {
							VPReward vpReward = new VPReward(VPReward.RewardType.Video, rewardName, rewardAmount, null);
							ArrayList<VPReward> rewardList = new ArrayList<>();
							rewardList.add(vpReward);

							vpListener.onRequestedReward(vp, currentItem.getOriginalPlacement(), rewardList);
						}
					}
				}
			}
		});
	}

	/**
	 * Keeps one interstitial ready for an open-mode placement: expiry and close both reset the
	 * entry to a pending placeholder and request the same zone again.
	 */
	private void requestNewInterstitial(final String zoneId, final PassbackItem currentItem) {
		final ElbeLor vp = ElbeLor.getInstance();
		final ElbeLor.ElbeLorListener vpListener = vp.getListener();
		
		final String originalPlacement = currentItem.getOriginalPlacement();
		
		AdColony.requestInterstitial(zoneId, new AdColonyInterstitialListener() {
			@Override
			public void onRequestFilled(AdColonyInterstitial adColonyInterstitial) {
				VPLog.d(TAG, "AdColony request is filled");
				
				// Stored under the "open" tag so the next openInterstitial call shows it.
				interstitialAdMap.put(originalPlacement, new Pair<>("open", adColonyInterstitial));
			}
			
			@Override
			public void onExpiring(AdColonyInterstitial adColonyInterstitial) {
				// The pending placeholder means an open call made before the new fill gets the
				// requested-too-soon error.
				interstitialAdMap.put(originalPlacement, new Pair<>("open", (AdColonyInterstitial) null));
				
				requestNewInterstitial(zoneId, currentItem);
			}
			
			@Override
			public void onClosed(AdColonyInterstitial adColonyInterstitial) {
				if (vpListener != null) { // Need to check null explicitly to prevent exception with null
					try {
						vpListener.onClosedInterstitial(vp, originalPlacement);
						
						/* Reward with the values configured for this item */
						if (StringUtils.isNotEmpty(currentItem.getRewardName()) && currentItem.getRewardAmount() > 0) {
							VPReward vpReward = new VPReward(VPReward.RewardType.Video, currentItem.getRewardName(), currentItem.getRewardAmount(), null);
							ArrayList<VPReward> rewardList = new ArrayList<>();
							rewardList.add(vpReward);
							
							vpListener.onRequestedReward(vp, originalPlacement, rewardList);
						}
					}
					catch (Exception ignored) {
					}
				}

				interstitialAdMap.put(originalPlacement, new Pair<>("open", (AdColonyInterstitial) null));
				
				// After closing interstitial, request a new one
				putRewardListener(zoneId, currentItem);
				requestNewInterstitial(zoneId, currentItem);
			}
			
			@Override
			public void onRequestNotFilled(AdColonyZone zone) {
				VPLog.d(TAG, "AdColony request is not filled");
				
				// No new request follows a no-fill, so later open calls for this placement move to
				// the next adapter until the entry is removed or replaced.
				interstitialAdMap.put(originalPlacement, new Pair<>("noFill", (AdColonyInterstitial) null));
			}
			
			@Override
			public void onOpened(AdColonyInterstitial ad) {
				if (vpListener != null) { // Need to check null explicitly to prevent exception with null
					try {
						vpListener.onReadyToOpenInterstitial(vp, originalPlacement);
					}
					catch (Exception ignored) {
					}
				}
			}
		});
	}

	/**
	 * AdColony takes no part in this request flow; it always answers that there is no ad.
	 */
	@Override
	@WorkerThread
	public void requestAd(@NonNull AdRequestOptions adOptions, PassbackItem item, @NonNull AdFlowListener listener) {
		listener.noAd();
	}
}
