// Stand-in for the AdColony SDK (com.adcolony.sdk), not served on Maven Central. A filled
// interstitial; the stand-in fills nothing, so none is ever made.
package com.adcolony.sdk;

public class AdColonyInterstitial {
	AdColonyInterstitial() {
	}

	public boolean isExpired() {
		return true;
	}

	public boolean show() {
		return false;
	}
}
