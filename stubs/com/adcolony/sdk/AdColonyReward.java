// Stand-in for the AdColony SDK (com.adcolony.sdk), not served on Maven Central. A reward for a
// watched ad; the stand-in shows none, so none is ever made.
package com.adcolony.sdk;

public class AdColonyReward {
	private final String zoneId;
	private final String rewardName;
	private final int rewardAmount;
	private final boolean success;

	AdColonyReward(String zoneId, String rewardName, int rewardAmount, boolean success) {
		this.zoneId = zoneId;
		this.rewardName = rewardName;
		this.rewardAmount = rewardAmount;
		this.success = success;
	}

	public String getZoneID() {
		return zoneId;
	}

	public boolean success() {
		return success;
	}

	public String getRewardName() {
		return rewardName;
	}

	public int getRewardAmount() {
		return rewardAmount;
	}
}
