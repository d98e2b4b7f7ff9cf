// Stand-in for the AdColony SDK (com.adcolony.sdk), not served on Maven Central.
package com.adcolony.sdk;

public interface AdColonyRewardListener {
	void onReward(AdColonyReward reward);
}
