package com.elbelor.sdk.ad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One resource of an ad (image, script, ...) named in the imp XML by an asset tag. The ad template
 * refers to it as ${id}. A src given inline as a base64 data URI needs no download and is put into
 * the HTML as it is.
 */
public class Asset implements Parcelable {
	private String id;
	private String impId;
	private String scope;
	private String src;
	private String srcWebP;
	private String version;
	private int index;

	public Asset() {
	}

	private Asset(Parcel in) {
		id = in.readString();
		impId = in.readString();
		scope = in.readString();
		src = in.readString();
		srcWebP = in.readString();
		version = in.readString();
		index = in.readInt();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImpId() {
		return impId;
	}

	public void setImpId(String impId) {
		this.impId = impId;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getSrcWebP() {
		return srcWebP;
	}

	public void setSrcWebP(String srcWebP) {
		this.srcWebP = srcWebP;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isUseBase64() {
		return src != null && src.startsWith("data:") && src.contains(";base64,");
	}

	/**
	 * The inline data URI, or null when the asset is fetched from a URL.
	 */
	public String getSrcBase64() {
		return isUseBase64() ? src : null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(impId);
		dest.writeString(scope);
		dest.writeString(src);
		dest.writeString(srcWebP);
		dest.writeString(version);
		dest.writeInt(index);
	}

	public static final Parcelable.Creator<Asset> CREATOR = new Parcelable.Creator<Asset>() {
		@Override
		public Asset createFromParcel(Parcel source) {
			return new Asset(source);
		}

		@Override
		public Asset[] newArray(int size) {
			return new Asset[size];
		}
	};
}
