/*
 * Holds the ads returned for one placement and hands them out in order. popAd walks a cursor that
 * never wraps, cacheAssets caches the first ad's permanent assets and then each ad's own assets,
 * and getFilteredAdList builds a new list limited to the current orientation.
 */
package com.elbelor.sdk;

import android.content.Context;

import com.elbelor.sdk.ad.Ad;
import com.elbelor.sdk.ad.Asset;
import com.elbelor.sdk.ad.AssetHelper;
import com.elbelor.sdk.system.ScreenInfo;

import java.util.ArrayList;

public class AdContainer {
	private final ArrayList<Ad> adList;
	/**
	 * Index of the next ad popAd returns; it only grows, so once it passes the last ad every later
	 * pop yields null.
	 */
	private int currentIndex;
	private final String placement;

	public AdContainer(String placement, ArrayList<Ad> adList) {
		this.placement = placement;
		this.adList = adList;
		this.currentIndex = 0;
	}

	/**
	 * With isCircular the index wraps by modulo, e.g. index 5 on a 3-ad list returns the ad at
	 * position 2; otherwise any index past the end yields null.
	 */
	private Ad getAd(int index, boolean isCircular) {
		if (index >= adList.size()) {
			if (isCircular) {
				return adList.get(index % adList.size());
			} else {
				return null;
			}
		} else {
			return adList.get(index);
		}
	}

	public void cacheAssets(Context context) {
		if (adList != null && !adList.isEmpty()) {
			final AssetHelper assetHelper = new AssetHelper(context);

			// Permanent assets are taken only from the first ad, so they are cached once per
			// container.
			for (Asset asset : adList.get(0).getPermanentAssetList()) {
				assetHelper.cacheAsset(asset);
			}

			for (Ad ad : adList) {
				for (Asset asset : ad.getAssetList()) {
					assetHelper.cacheAsset(asset);
				}
				ad.setCachingAssetDone();
			}
		}
	}

	public ArrayList<Ad> getAdList() {
		return adList;
	}

	public ArrayList<Ad> getFilteredAdList(Context context) {
		// keep only the ads that support the current screen orientation
		boolean isLandscape = ScreenInfo.isScreenLandscape(context);
		boolean isPortrait = !isLandscape;
		ArrayList<Ad> newAdList = new ArrayList<Ad>();
		if (adList != null) {
			for (Ad ad : adList) {
				// An ad that supports both orientations is added once, because the else-if stops
				// at the first match.
				if (isLandscape && ad.supportLandscape) {
					newAdList.add(ad);
				} else if (isPortrait && ad.supportPortrait) {
					newAdList.add(ad);
				}
			}
		}
		return newAdList;
	}

	public String getPlacement() {
		return placement;
	}

	public Ad popAd() {
		Ad ad = getAd(currentIndex, false);
		currentIndex++;
		return ad;
	}

	public int size() {
		// A null list counts as empty.
		return adList == null ? 0 : adList.size();
	}
}
