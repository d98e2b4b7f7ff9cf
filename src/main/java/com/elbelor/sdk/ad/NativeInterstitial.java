/*
 * Turns the attributes of an imp ad tag into typed values for an image interstitial, and carries
 * them across a Parcel. The XML constructor reads each attribute by name with no namespace.
 * Strings stay as given, or null when absent; numbers go through toInt; flags compare against
 * exact lowercase text; the duration goes through DontShowDuration.from. writeToParcel and the
 * Parcel constructor keep one order, with the eight flags packed in one boolean array. Every value
 * is set only at construction; the rest are getters.
 */
package com.elbelor.sdk.ad;

import android.os.Parcel;
import android.os.Parcelable;

import org.xmlpull.v1.XmlPullParser;

/**
 * An image interstitial shown by VPNativeInterstitialActivity, read from the attributes of the
 * imp XML's ad tag (native-interstitial="true"): an image asset, a close button and an optional
 * don't-show button, and what a click on the image does (open the destination URLs, or play the
 * video at destination-url1).
 */
public class NativeInterstitial implements Parcelable {

	/**
	 * How long the don't-show button blocks the content.
	 */
	public enum DontShowDuration {
		DAY, FOREVER;

		/**
		 * Any case matches, so "day" or "Forever" work; a missing or unknown value gives null, not
		 * a default, so callers must allow a null duration.
		 */
		static DontShowDuration from(String value) {
			for (DontShowDuration duration : values()) {
				if (duration.name().equalsIgnoreCase(value)) {
					return duration;
				}
			}
			return null;
		}
	}

	private String bgColor;
	private String clickAsk;
	private String closeButtonLabel;
	private String contentSeq;
	private String cviewAsk;
	private String destinationUrl1;
	private String destinationUrl2;
	private String dontShowButtonLabel;
	private String imageAssetId;
	private String landingUrl;
	private String rewardName;
	private String vimpAsk;
	/**
	 * Null when the attribute is missing or unknown; it crosses the Parcel as a null string and
	 * comes back as null.
	 */
	private DontShowDuration dontShowDuration;
	private int rewardAmount;
	private int rotatedAngle;
	private int skipAfter;
	private boolean rotatable;
	private boolean blockBackKey;
	private boolean closeOnVideoAbort;
	private boolean closeOnVideoCancel;
	private boolean closeOnVideoComplete;
	private boolean openVideoOnClick;
	private boolean startMuted;
	private boolean useDontShowButton;

	/**
	 * The parser must stand on the ad's start tag. Numbers that are missing or do not parse are 0;
	 * close-on-video-complete is true unless it says "false".
	 */
	public NativeInterstitial(XmlPullParser xpp) {
		bgColor = xpp.getAttributeValue(null, "bg-color");
		clickAsk = xpp.getAttributeValue(null, "click-ask");
		closeButtonLabel = xpp.getAttributeValue(null, "close-button-label");
		contentSeq = xpp.getAttributeValue(null, "contentseq");
		cviewAsk = xpp.getAttributeValue(null, "cview-ask");
		destinationUrl1 = xpp.getAttributeValue(null, "destination-url1");
		destinationUrl2 = xpp.getAttributeValue(null, "destination-url2");
		dontShowButtonLabel = xpp.getAttributeValue(null, "dont-show-button-label");
		imageAssetId = xpp.getAttributeValue(null, "image-asset-id");
		landingUrl = xpp.getAttributeValue(null, "landing-url");
		rewardName = xpp.getAttributeValue(null, "reward-name");
		vimpAsk = xpp.getAttributeValue(null, "vimp-ask");
		dontShowDuration = DontShowDuration.from(xpp.getAttributeValue(null, "dont-show-duration"));
		rewardAmount = toInt(xpp.getAttributeValue(null, "reward-amount"));
		rotatedAngle = toInt(xpp.getAttributeValue(null, "rotated-angle"));
		skipAfter = toInt(xpp.getAttributeValue(null, "skip-after"));
		// Only the exact text "true" sets these flags: "TRUE", "1" or a missing attribute all give
		// false.
		rotatable = "true".equals(xpp.getAttributeValue(null, "rotatable"));
		blockBackKey = "true".equals(xpp.getAttributeValue(null, "block-back-key"));
		closeOnVideoAbort = "true".equals(xpp.getAttributeValue(null, "close-on-video-abort"));
		closeOnVideoCancel = "true".equals(xpp.getAttributeValue(null, "close-on-video-cancel"));
		// The one flag that is on by default: a missing attribute or "False" in another case
		// leaves it true; only exact lowercase "false" turns it off.
		closeOnVideoComplete = !"false".equals(xpp.getAttributeValue(null, "close-on-video-complete"));
		openVideoOnClick = "true".equals(xpp.getAttributeValue(null, "open-video-on-click"));
		startMuted = "true".equals(xpp.getAttributeValue(null, "start-muted"));
		useDontShowButton = "true".equals(xpp.getAttributeValue(null, "use-dont-show-button"));
	}

	private NativeInterstitial(Parcel in) {
		// Reads in exactly the order writeToParcel writes: twelve strings, the duration name,
		// three ints, then the flag array.
		bgColor = in.readString();
		clickAsk = in.readString();
		closeButtonLabel = in.readString();
		contentSeq = in.readString();
		cviewAsk = in.readString();
		destinationUrl1 = in.readString();
		destinationUrl2 = in.readString();
		dontShowButtonLabel = in.readString();
		imageAssetId = in.readString();
		landingUrl = in.readString();
		rewardName = in.readString();
		vimpAsk = in.readString();
		// from returns null again for the null string written for a missing duration.
		dontShowDuration = DontShowDuration.from(in.readString());
		rewardAmount = in.readInt();
		rotatedAngle = in.readInt();
		skipAfter = in.readInt();
		// Must have the length that writeToParcel writes, since readBooleanArray fails when the
		// stored length differs; adding a flag means changing both sides and the index order
		// together.
		boolean[] flags = new boolean[8];
		in.readBooleanArray(flags);
		rotatable = flags[0];
		blockBackKey = flags[1];
		closeOnVideoAbort = flags[2];
		closeOnVideoCancel = flags[3];
		closeOnVideoComplete = flags[4];
		openVideoOnClick = flags[5];
		startMuted = flags[6];
		useDontShowButton = flags[7];
	}

	private static int toInt(String value) {
		try {
			// parseInt also throws NumberFormatException for null, so a missing attribute lands in
			// the catch; "30" gives 30, while "30.5", " 30" and "3000000000" (beyond int) all give
			// 0.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getBgColor() {
		return bgColor;
	}

	public String getClickAsk() {
		return clickAsk;
	}

	public String getCloseButtonLabel() {
		return closeButtonLabel;
	}

	public String getContentSeq() {
		return contentSeq;
	}

	public String getCviewAsk() {
		return cviewAsk;
	}

	public String getDestinationUrl1() {
		return destinationUrl1;
	}

	public String getDestinationUrl2() {
		return destinationUrl2;
	}

	public String getDontShowButtonLabel() {
		return dontShowButtonLabel;
	}

	public String getImageAssetId() {
		return imageAssetId;
	}

	public String getLandingUrl() {
		return landingUrl;
	}

	public String getRewardName() {
		return rewardName;
	}

	public String getVimpAsk() {
		return vimpAsk;
	}

	public DontShowDuration getDontShowDuration() {
		return dontShowDuration;
	}

	public int getRewardAmount() {
		return rewardAmount;
	}

	public int getRotatedAngle() {
		return rotatedAngle;
	}

	public int getSkipAfter() {
		return skipAfter;
	}

	public boolean getRotatable() {
		return rotatable;
	}

	public boolean isBlockBackKey() {
		return blockBackKey;
	}

	public boolean isCloseOnVideoAbort() {
		return closeOnVideoAbort;
	}

	public boolean isCloseOnVideoCancel() {
		return closeOnVideoCancel;
	}

	public boolean isCloseOnVideoComplete() {
		return closeOnVideoComplete;
	}

	public boolean isOpenVideoOnClick() {
		return openVideoOnClick;
	}

	public boolean isStartMuted() {
		return startMuted;
	}

	public boolean isUseDontShowButton() {
		return useDontShowButton;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as the Parcel constructor.
		dest.writeString(bgColor);
		dest.writeString(clickAsk);
		dest.writeString(closeButtonLabel);
		dest.writeString(contentSeq);
		dest.writeString(cviewAsk);
		dest.writeString(destinationUrl1);
		dest.writeString(destinationUrl2);
		dest.writeString(dontShowButtonLabel);
		dest.writeString(imageAssetId);
		dest.writeString(landingUrl);
		dest.writeString(rewardName);
		dest.writeString(vimpAsk);
		// name() cannot be called on null, so a missing duration is written as a null string.
		dest.writeString(dontShowDuration == null ? null : dontShowDuration.name());
		dest.writeInt(rewardAmount);
		dest.writeInt(rotatedAngle);
		dest.writeInt(skipAfter);
		// The index order here is the order the Parcel constructor reads: flags[0] is rotatable,
		// and so on through flags[7], useDontShowButton.
		dest.writeBooleanArray(new boolean[] { rotatable, blockBackKey, closeOnVideoAbort, closeOnVideoCancel,
				closeOnVideoComplete, openVideoOnClick, startMuted, useDontShowButton });
	}

	public static final Parcelable.Creator<NativeInterstitial> CREATOR = new Parcelable.Creator<NativeInterstitial>() {
		@Override
		public NativeInterstitial createFromParcel(Parcel source) {
			// Reached through readParcelable in Ad's Parcel constructor, which passes this class's
			// loader.
			return new NativeInterstitial(source);
		}

		@Override
		public NativeInterstitial[] newArray(int size) {
			return new NativeInterstitial[size];
		}
	};
}
