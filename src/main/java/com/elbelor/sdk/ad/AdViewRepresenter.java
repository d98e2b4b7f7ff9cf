package com.elbelor.sdk.ad;

import com.elbelor.sdk.VPAdView;

/**
 * Contract for an ad view that is attached to a VPAdView with a listener, reports its size, and
 * can be paused, resumed and destroyed.
 */
public interface AdViewRepresenter {
	void addViewToParent(VPAdView parent, final VPAdView.Listener adViewListener);
	void destroy();
	void pause();
	void resume();
	int getWidth();
	int getHeight();
	VPAdView.Listener getAdViewListener();
}
