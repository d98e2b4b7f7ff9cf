package com.elbelor.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;

/** Class representing a reward.
 *  The reward is for user when user takes meaningful action on ElbeLor Ad.
 *  VPReward is used when RewardManager relays reward info from our server to user's app.
 */
public class VPReward implements Parcelable {
    /**
     * Each constant carries the lowercase name used in parcels and in string form, e.g. "video"
     * for Video.
     */
    public static enum RewardType {
        Normal("normal"),
        Video("video");

        private String typeName;

        RewardType(String t) {
            typeName = t;
        }

        /**
         * Matches ignoring case, so "VIDEO" gives Video; null or an unknown name falls back to
         * Normal instead of failing.
         */
        public static RewardType from(String typeName) {
            RewardType[] types = RewardType.values();
            for (RewardType type : types) {
                if (type.toString().equalsIgnoreCase(typeName)) {
                    return type;
                }
            }

            // Default case
            return RewardType.Normal;
        }

        @Override
        public String toString() {
            return typeName;
        }
    }

    private RewardType type;
    private String name;
    private int quantity;
    private String campaignId;

    /**
     * Reads fields in the same order writeToParcel writes them: type, name, quantity, campaignId.
     */
    private VPReward(Parcel in) {
        // Only "video" maps to Video; anything else is Normal
        this.type = "video".equals(in.readString()) ? RewardType.Video : RewardType.Normal;
        this.name = in.readString();
        this.quantity = in.readInt();
        this.campaignId = in.readString();
    }

    /** Constructs a VPReward with all type info */
    public VPReward(RewardType type, String name, int quantity, String campaignId) {
        this.type = type;
        this.name = name;
        this.quantity = quantity;
        this.campaignId = campaignId;
    }

    /** Constructs a VPReward with fixed Normal reward type */
    public VPReward(String name, int quantity, String campaignId) {
        this.type = RewardType.Normal;
        this.name = name;
        this.quantity = quantity;
        this.campaignId = campaignId;
    }

    /** Gets a reward type */
    public RewardType getType() {
        return type;
    }

    /** Gets a reward name */
    @NonNull
    public String getName() {
        return name;
    }

    /** Gets a reward quantity */
    public int getQuantity() {
        return quantity;
    }

    /** Gets a campaign id to periodically confirm if the reward is duly assigned to user or not. */
    @Nullable
    public String getCampaignId() {
        return campaignId;
    }

    @Override
    public String toString() {
        // Uses the default locale for the quantity digits; type must be non-null or this throws.
        return String.format(Locale.getDefault(), "{type:'%s', name:'%s', quantity:'%d', campaignId:'%s'}", type.toString(), name, quantity, campaignId);
    }

    // Implementation of Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the lowercase type name, which the parcel constructor maps back; type must be
     * non-null here.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep the order of writeXXX functions which declared on constructor parcel
        // If you want to add more fields, put at the bottom of the list
        dest.writeString(this.type.toString());
        dest.writeString(this.name);
        dest.writeInt(this.quantity);
        dest.writeString(this.campaignId);
    }

    public static final Parcelable.Creator<VPReward> CREATOR = new Parcelable.Creator<VPReward>() {
        public VPReward createFromParcel(Parcel in) {
            return new VPReward(in);
        }

        public VPReward[] newArray(int size) {
            return new VPReward[size];
        }
    };
}
