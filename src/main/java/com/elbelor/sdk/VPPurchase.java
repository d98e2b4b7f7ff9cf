package com.elbelor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The type Elbelor purchase.<br>
 * Holds a purchased item's name, product id, quantity and related campaign and content ids.
 */
public class VPPurchase implements Parcelable {

    private String name;
    private String productId;
    private int quantity;
    private String campaignId;
    private String contentId;

    /**
     * VPPurchase parcelable constructor.<br>
     * See {@link #VPPurchase(String, String, int, String, String)}.
     *
     * @param parcel a parcel
     */
    private VPPurchase(Parcel parcel) {
        // Reads fields in exactly the order writeToParcel writes them, so the two must change
        // together. Null strings survive the round trip.
        this.name = parcel.readString();
        this.productId = parcel.readString();
        this.quantity = parcel.readInt();
        this.campaignId = parcel.readString();
        this.contentId = parcel.readString();
    }
    
    /**
     * VPPurchase Constructor.
     * 
     * @param name benefit name
     * @param productId    product id for in-app purchase
     * @param quantity    quantity
     * @param campaignId    campaign id
     * @param contentId    content id
     */
    public VPPurchase(String name, String productId, int quantity, String campaignId,
            String contentId) {
        super();
        this.name = name;
        this.productId = productId;
        this.quantity = quantity; 
        this.campaignId = campaignId; 
        this.contentId = contentId; 
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents are reported.
        return 0;
    }

    /**
     * Gets campaign id.
     *
     * @return the campaign id
     */
    public String getCampaignId() {
        return campaignId;
    }
    
    /**
     * Gets content id.
     *
     * @return the content id
     */
    public String getContentId() {
        return contentId;
    }

    /**
     * Gets benefit name.
     *
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Gets product id.
     *
     * @return the product id
     */
    public String getProductId() {
        return this.productId;
    }

    /**
     * Gets quantity.
     *
     * @return the quantity
     */
    public int getQuantity() {
        return this.quantity;
    }
    
    @Override
    public String toString() {
        // Quantity is quoted in the output even though it is an int.
        return String.format("{name:'%s', productId:'%s', quantity:'%d', campaignId:'%s', contentId:'%s'}",
                name, productId, quantity, campaignId, contentId);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the parcel constructor.
        dest.writeString(name);
        dest.writeString(productId);
        dest.writeInt(quantity);
        dest.writeString(campaignId);
        dest.writeString(contentId);
    }
    
    /**
     * The constant CREATOR.
     */
    public static final Parcelable.Creator<VPPurchase> CREATOR = new Parcelable.Creator<VPPurchase>() {
        
        @Override
        public VPPurchase createFromParcel(Parcel parcel) {
            return new VPPurchase(parcel);
        }

        @Override
        public VPPurchase[] newArray(int size) {
            return new VPPurchase[size];
        }
    };    
}
