/*
 * Immutable ad-slot size with an interstitial flag, offered as predefined constants or through the
 * custom factories. Equality and hashing cover width, height and the flag, so two dimensions of
 * the same size but different flags are not equal.
 */
package com.elbelor.sdk;

import android.os.Parcel;

public class AdDimension {
	public static final AdDimension BANNER = new AdDimension(320, 50);
	public static final AdDimension LARGE_BANNER = new AdDimension(320, 100);
	public static final AdDimension MEDIUM_RECTANGLE = new AdDimension(300, 250);
	public static final AdDimension LEADERBOARD = new AdDimension(728, 90);

	/**
	 * Same size as LARGE_BANNER, so the two compare equal.
	 */
	public static final AdDimension NATIVE_BANNER = new AdDimension(320, 100);

	public static final AdDimension _320x480 = new AdDimension(320, 480);
	/**
	 * Same size as _320x480 but flagged interstitial, so equals tells them apart; AdManager
	 * exposes it as INTERSTITIAL_DIMENSION.
	 */
	protected static final AdDimension INTERSTITIAL = new AdDimension(320, 480, true);

	@Deprecated public static final AdDimension _320x50 = BANNER;
	@Deprecated public static final AdDimension _320x100 = LARGE_BANNER;
	/**
	 * Despite its name this is 300 by 250, so it equals MEDIUM_RECTANGLE.
	 */
	@Deprecated public static final AdDimension _320x300 = new AdDimension(300, 250);
	@Deprecated public static final AdDimension _300x250 = MEDIUM_RECTANGLE;

	private final int placementWidth;
	private final int placementHeight;
	private final boolean isInterstitialPlacement;

	private AdDimension(int width, int height) {
		this.placementWidth = width;
		this.placementHeight = height;
		this.isInterstitialPlacement = false;
	}

	private AdDimension(int width, int height, boolean isInterstitial) {
		this.placementWidth = width;
		this.placementHeight = height;
		this.isInterstitialPlacement = isInterstitial;
	}

	public static AdDimension custom(int width, int height) {
		return new AdDimension(width, height);
	}

	public static AdDimension custom(int width, int height, boolean isInterstitial) {
		return new AdDimension(width, height, isInterstitial);
	}

	/**
	 * Reads width then height, the order writeToParcel writes them; the flag is not in the parcel,
	 * so the result is always non-interstitial even if the written dimension was.
	 */
	public static AdDimension readParcel(Parcel in) {
		int width = in.readInt();
		int height = in.readInt();
		return AdDimension.custom(width, height);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof AdDimension) {
			AdDimension d = (AdDimension) o;
			return placementWidth == d.placementWidth && placementHeight == d.placementHeight && isInterstitialPlacement == d.isInterstitialPlacement;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Combines the same three fields equals compares, keeping hashCode consistent with it;
		// e.g. 320x480 gives (320*31+480)*31 = 322400, and 322401 when flagged interstitial.
		int result = placementWidth;
		result = 31 * result + placementHeight;
		result = 31 * result + (isInterstitialPlacement ? 1 : 0);
		return result;
	}

	public int getPlacementHeight() {
		return placementHeight;
	}

	public int getPlacementWidth() {
		return placementWidth;
	}

	public boolean isInterstitial() {
		return isInterstitialPlacement;
	}

	public void writeToParcel(Parcel out) {
		out.writeInt(placementWidth);
		out.writeInt(placementHeight);
	}
}
