package com.elbelor.sdk.ad.vast;

import com.elbelor.sdk.AdDimension;
import com.elbelor.sdk.ad.Ad;

/**
 * A VAST response carried as an Ad, so interstitial caching and opening treat it like the others.
 * It has no assets and no content sequence to validate, and plays in either orientation.
 */
public class VastAd extends Ad {
	private final Vast vast;

	public VastAd(String placement, AdDimension adDimension, Vast vast) {
		super(placement, adDimension);
		this.vast = vast;
		supportLandscape = true;
		supportPortrait = true;
		setValidChecked(true);
		setCachingAssetDone();
	}

	public Vast getVastObject() {
		return vast;
	}
}
