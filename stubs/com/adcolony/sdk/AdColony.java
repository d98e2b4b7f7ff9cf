// Stand-in for the AdColony SDK (com.adcolony.sdk), which is not served on Maven Central: only the
// members AdColonyAdapter calls. There is no AdColony network here, so no request is ever filled.
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AdColony {
	static AdColonyRewardListener rewardListener;

	public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
		return true;
	}

	/**
	 * Answers on the main thread, as the SDK does: the zone is not filled.
	 */
	public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestNotFilled(new AdColonyZone(zoneId));
			}
		});
		return true;
	}

	public static boolean setRewardListener(AdColonyRewardListener listener) {
		rewardListener = listener;
		return true;
	}
}
