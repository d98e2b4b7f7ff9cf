package com.elbelor.sdk.ad.adapter;

import com.elbelor.sdk.AdDimension;
import com.elbelor.sdk.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * One step of a waterfall: the adapter to ask, the placement in that network's terms, and the
 * SDK placement (originalPlacement) that callbacks report.
 */
public class PassbackItem {
	private AdAdapter adAdapter;
	private String placement;
	private String originalPlacement;
	private AdDimension adDimension;
	private boolean testing;
	private boolean childrenDirected;
	private String clickAsk;
	private String rewardName;
	private int rewardAmount;
	private int suggestedWidth;
	private int suggestedHeight;
	private final Map<String, String> extras = new HashMap<>();

	public PassbackItem() {
	}

	/**
	 * An SDK placement served by the adapter itself: both placements are the same.
	 */
	public PassbackItem(AdAdapter adAdapter, String placement, AdDimension adDimension) {
		this.adAdapter = adAdapter;
		this.placement = placement;
		this.originalPlacement = placement;
		this.adDimension = adDimension;
	}

	public AdAdapter getAdAdapter() {
		return adAdapter;
	}

	public void setAdAdapter(AdAdapter adAdapter) {
		this.adAdapter = adAdapter;
	}

	public String getPlacement() {
		return placement;
	}

	public void setPlacement(String placement) {
		this.placement = placement;
	}

	public String getOriginalPlacement() {
		return originalPlacement;
	}

	public void setOriginalPlacement(String originalPlacement) {
		this.originalPlacement = originalPlacement;
	}

	public void setAdDimension(AdDimension adDimension) {
		this.adDimension = adDimension;
	}

	public void setTesting(boolean testing) {
		this.testing = testing;
	}

	public boolean isChildrenDirected() {
		return childrenDirected;
	}

	public void setChildrenDirected(boolean childrenDirected) {
		this.childrenDirected = childrenDirected;
	}

	public void setClickAsk(String clickAsk) {
		this.clickAsk = clickAsk;
	}

	public void setReward(String rewardName, int rewardAmount) {
		this.rewardName = rewardName;
		this.rewardAmount = rewardAmount;
	}

	public String getRewardName() {
		return rewardName;
	}

	public int getRewardAmount() {
		return rewardAmount;
	}

	public void setSuggestedWidth(int suggestedWidth) {
		this.suggestedWidth = suggestedWidth;
	}

	public void setSuggestedHeight(int suggestedHeight) {
		this.suggestedHeight = suggestedHeight;
	}

	/**
	 * The suggested size when the server gave one, otherwise the placement's size.
	 */
	public int getEffectiveWidth() {
		return suggestedWidth > 0 || adDimension == null ? suggestedWidth : adDimension.getPlacementWidth();
	}

	public int getEffectiveHeight() {
		return suggestedHeight > 0 || adDimension == null ? suggestedHeight : adDimension.getPlacementHeight();
	}

	/**
	 * An item needs an adapter and a placement to ask it for.
	 */
	public boolean isValid() {
		return adAdapter != null && StringUtils.isNotEmpty(placement);
	}

	public void putExtra(String key, String value) {
		extras.put(key, value);
	}

	public String getExtra(String key) {
		return extras.get(key);
	}
}
