/*
 * Holds what one ad of a placement needs to be shown, and lets it cross into an activity through a
 * Parcel. Setters fill it while the imp is read. writeToParcel and the Parcel constructor use one
 * field order. The AdViewRepresenter and the queued runnables are not written, so a rebuilt copy
 * has neither. runAfterCachingDone and setCachingAssetDone share the lock on the runnable list, so
 * a runnable added while caching finishes is either queued and posted, or run at once, never
 * dropped.
 */
package com.elbelor.sdk.ad;

import android.os.Parcel;
import android.os.Parcelable;

import com.elbelor.sdk.AdDimension;
import com.elbelor.sdk.util.SdkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad of a placement: the HTML template and its assets from the imp XML, or a view of another
 * network through its AdViewRepresenter. It travels in a Bundle to VPNativeInterstitialActivity, so
 * it is Parcelable; the representer and the pending runnables stay behind.
 */
public class Ad implements Parcelable {

	/**
	 * What the "video-content" attribute says the creative plays. Playable ads open
	 * VPVideoActivity.
	 */
	public enum VideoContent {
		None, Playable;

		/**
		 * Matched by name in any case; an unknown value is None.
		 */
		public static VideoContent from(String value) {
			// equalsIgnoreCase is false for null, so a missing attribute falls through to None, as
			// any unknown text does; "PLAYABLE" or "playable" both give Playable.
			for (VideoContent content : values()) {
				if (content.name().equalsIgnoreCase(value)) {
					return content;
				}
			}
			return None;
		}
	}

	/**
	 * These public fields are also written by the setters below, and are parceled as 1 or 0 right
	 * after the dimension.
	 */
	public boolean supportLandscape;
	public boolean supportPortrait;

	private final String placement;
	private final AdDimension adDimension;
	/**
	 * Not parceled: an Ad rebuilt from a Parcel has a null representer, so only the instance
	 * filled from the imp holds the other network's view.
	 */
	private AdViewRepresenter adViewRepresenter;
	private String askOnClick;
	private ArrayList<Asset> assetList = new ArrayList<>();
	private ArrayList<Asset> permanentAssetList = new ArrayList<>();
	private String campaignid;
	private String contentSeq;
	private NativeInterstitial nativeInterstitial;
	private String template;
	private int videoRotatedAngle;
	private VideoContent videoContent = VideoContent.None;
	private boolean validChecked;
	private boolean blockBackKey;
	/**
	 * Guarded by the afterCaching lock; nothing in this class sets it back to false once it is
	 * true.
	 */
	private boolean cachingAssetDone;
	/**
	 * Runnables waiting for the assets; filled only while cachingAssetDone is false and emptied by
	 * setCachingAssetDone.
	 */
	private final List<Runnable> afterCaching = new ArrayList<>();

	public Ad(String placement, AdDimension adDimension) {
		this.placement = placement;
		this.adDimension = adDimension;
	}

	protected Ad(Parcel in) {
		placement = in.readString();
		adDimension = AdDimension.readParcel(in);
		supportLandscape = in.readInt() != 0;
		supportPortrait = in.readInt() != 0;
		askOnClick = in.readString();
		// readTypedList fills this instance's own new lists, so ads that shared one permanent
		// asset list before parceling each get a separate copy after.
		in.readTypedList(assetList, Asset.CREATOR);
		in.readTypedList(permanentAssetList, Asset.CREATOR);
		campaignid = in.readString();
		contentSeq = in.readString();
		// The NativeInterstitial class loader lets the Parcel find its CREATOR; a null written for
		// an ad without one reads back as null.
		nativeInterstitial = in.readParcelable(NativeInterstitial.class.getClassLoader());
		template = in.readString();
		videoRotatedAngle = in.readInt();
		// The enum crosses as its name, and from turns an unknown name into None instead of
		// throwing as valueOf would.
		videoContent = VideoContent.from(in.readString());
		validChecked = in.readInt() != 0;
		blockBackKey = in.readInt() != 0;
		// A copy made after caching finished runs later runnables at once; one made before keeps
		// queuing them until setCachingAssetDone is called on that copy.
		cachingAssetDone = in.readInt() != 0;
	}

	public String getPlacement() {
		return placement;
	}

	public AdDimension getAdDimension() {
		return adDimension;
	}

	public AdViewRepresenter getAdViewRepresenter() {
		return adViewRepresenter;
	}

	public void setAdViewRepresenter(AdViewRepresenter adViewRepresenter) {
		this.adViewRepresenter = adViewRepresenter;
	}

	public String getAskOnClick() {
		return askOnClick;
	}

	public void setAskOnClick(String askOnClick) {
		this.askOnClick = askOnClick;
	}

	public List<Asset> getAssetList() {
		return assetList;
	}

	public List<Asset> getPermanentAssetList() {
		return permanentAssetList;
	}

	/**
	 * The list is shared, not copied: every ad of one imp sees the assets added to it later.
	 */
	public void setPermanentAssetList(ArrayList<Asset> permanentAssetList) {
		this.permanentAssetList = permanentAssetList;
	}

	public String getCampaignid() {
		return campaignid;
	}

	public void setCampaignid(String campaignid) {
		this.campaignid = campaignid;
	}

	public String getContentSeq() {
		return contentSeq;
	}

	public void setContentSeq(String contentSeq) {
		this.contentSeq = contentSeq;
	}

	public NativeInterstitial getNativeInterstitial() {
		return nativeInterstitial;
	}

	public void setNativeInterstitial(NativeInterstitial nativeInterstitial) {
		this.nativeInterstitial = nativeInterstitial;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public int getVideoRotatedAngle() {
		return videoRotatedAngle;
	}

	public void setVideoRotatedAngle(int videoRotatedAngle) {
		this.videoRotatedAngle = videoRotatedAngle;
	}

	public void setVideoContent(VideoContent videoContent) {
		this.videoContent = videoContent;
	}

	public boolean isVideoAd() {
		return videoContent == VideoContent.Playable;
	}

	public boolean isValidChecked() {
		return validChecked;
	}

	public void setValidChecked(boolean validChecked) {
		this.validChecked = validChecked;
	}

	public boolean isBlockBackKey() {
		return blockBackKey;
	}

	public void setBlockBackKey(boolean blockBackKey) {
		this.blockBackKey = blockBackKey;
	}

	public void setSupportLandscape(boolean supportLandscape) {
		this.supportLandscape = supportLandscape;
	}

	public void setSupportPortrait(boolean supportPortrait) {
		this.supportPortrait = supportPortrait;
	}

	/**
	 * Runs at once when the assets are cached; otherwise on the main thread once they are.
	 */
	public void runAfterCachingDone(Runnable runnable) {
		synchronized (afterCaching) {
			if (!cachingAssetDone) {
				afterCaching.add(runnable);
				return;
			}
		}
		// Runs on the caller's thread outside the lock, so a slow runnable does not hold up
		// setCachingAssetDone on another thread.
		runnable.run();
	}

	public void setCachingAssetDone() {
		List<Runnable> pending;
		synchronized (afterCaching) {
			cachingAssetDone = true;
			// Copied and cleared under the lock, then posted outside it; a second call finds the
			// list empty and posts nothing twice.
			pending = new ArrayList<>(afterCaching);
			afterCaching.clear();
		}
		for (Runnable runnable : pending) {
			SdkUtils.runOnMainThread(runnable);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as the Parcel constructor.
		dest.writeString(placement);
		// Written by AdDimension's own method and read back by AdDimension.readParcel, so
		// adDimension must be non-null when parceling.
		adDimension.writeToParcel(dest);
		dest.writeInt(supportLandscape ? 1 : 0);
		dest.writeInt(supportPortrait ? 1 : 0);
		dest.writeString(askOnClick);
		dest.writeTypedList(assetList);
		dest.writeTypedList(permanentAssetList);
		dest.writeString(campaignid);
		dest.writeString(contentSeq);
		dest.writeParcelable(nativeInterstitial, flags);
		dest.writeString(template);
		dest.writeInt(videoRotatedAngle);
		// Read back through VideoContent.from; for example Playable goes over as "Playable".
		dest.writeString(videoContent.name());
		dest.writeInt(validChecked ? 1 : 0);
		dest.writeInt(blockBackKey ? 1 : 0);
		dest.writeInt(cachingAssetDone ? 1 : 0);
	}

	public static final Parcelable.Creator<Ad> CREATOR = new Parcelable.Creator<Ad>() {
		@Override
		public Ad createFromParcel(Parcel source) {
			return new Ad(source);
		}

		@Override
		public Ad[] newArray(int size) {
			return new Ad[size];
		}
	};
}
