/*
 * Holds one push payload (texts, the two actions, campaign ids, image data and a timestamp) and
 * moves it between JSON text and Android Parcels. fromJson builds an instance from a JSON string
 * that must contain every key, and toJson writes the same keys back out. writeToParcel and the
 * private Parcel constructor must visit the fields in exactly the same order, and CREATOR ties the
 * constructor to the Parcel framework. The timestamp, set at construction or read from JSON,
 * doubles as the value getUniqueKey returns.
 */
package com.elbelor.sdk.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.elbelor.sdk.util.VPLog;

import org.json.JSONException;
import org.json.JSONObject;

public class  PushModel implements Parcelable {

    /**
     * Possible values for the type field; nothing in this class compares type against them.
     */
    public static final String TYPE_NOTIFICATION = "Notification";
    public static final String TYPE_POPUP = "Popup_Normal";
    public static final String TYPE_POPUP_UNLOCK = "Popup_Screen_Unlock";

    /**
     * Android finds this static field by name when unparcelling; it delegates to the private
     * Parcel constructor and allocates arrays for batch reads.
     */
    public static final Parcelable.Creator<PushModel> CREATOR = new Parcelable.Creator<PushModel>(){

        @Override
        public PushModel createFromParcel(Parcel source) {
            return new PushModel(source);
        }

        @Override
        public PushModel[] newArray(int size) {
            return new PushModel[size];
        }

    };

    private String positiveAction;
    private String negativeAction;
    private String title;
    private String type;
    private String message;
    private String positiveText;
    private String negativeText;
    private String campaignId;
    private String targetCampaignId;
    /**
     * Kept as a string of epoch milliseconds (e.g. "1234567890123"), and returned by getUniqueKey,
     * so two models created in the same millisecond share a key.
     */
    private String timestamp;
    private boolean custom = false;

    private String action;
    private String url1;
    private String url2;
    private String imageUrl;
    /**
     * Width and height default to 0, which hasImage treats as no image until both are set
     * positive.
     */
    private int imageWidth;
    private int imageHeight;

    public PushModel() {
        // Stamps the creation time; fromJson later overwrites it with the payload's own timestamp.
        timestamp = String.valueOf(System.currentTimeMillis());
    }

    /**
     * Reads fields in the exact order writeToParcel writes them, since a Parcel holds no field
     * names. A new field must be added at the same position in both methods, or every later field
     * is read shifted. The custom flag travels as an int where 1 means true.
     */
    private PushModel(Parcel source) {
        positiveAction = source.readString();
        negativeAction = source.readString();
        title = source.readString();
        type = source.readString();
        message = source.readString();
        positiveText = source.readString();
        negativeText = source.readString();
        campaignId = source.readString();
        targetCampaignId = source.readString();
        timestamp = source.readString();
        custom = source.readInt() == 1;
        action = source.readString();
        url1 = source.readString();
        url2 = source.readString();
        imageUrl = source.readString();
        imageWidth = source.readInt();
        imageHeight = source.readInt();
    }

    /**
     * Null input returns null instead of throwing. Every listed key is required: getString,
     * getBoolean and getInt throw JSONException for a missing key, and that exception is rethrown
     * unchecked, so one absent field fails the whole parse rather than leaving that field unset.
     */
    public static PushModel fromJson(String json) {
        if (json == null) {
            return null;
        } else {
            VPLog.v("PushModel", json);
        }

        PushModel pushModel = new PushModel();
        try {
            JSONObject jsonObject = new JSONObject(json);

            pushModel.positiveAction = jsonObject.getString("positiveAction");
            pushModel.negativeAction = jsonObject.getString("negativeAction");
            pushModel.title = jsonObject.getString("title");
            pushModel.type = jsonObject.getString("type");
            pushModel.message = jsonObject.getString("message");
            pushModel.positiveText = jsonObject.getString("positiveText");
            pushModel.negativeText = jsonObject.getString("negativeText");
            pushModel.campaignId = jsonObject.getString("campaignId");
            pushModel.targetCampaignId = jsonObject.getString("targetCampaignId");
            pushModel.negativeText = jsonObject.getString("negativeText");
            pushModel.timestamp = jsonObject.getString("timestamp");
            pushModel.custom = jsonObject.getBoolean("custom");
            pushModel.action = jsonObject.getString("action");
            pushModel.url1 = jsonObject.getString("url1");
            pushModel.url2 = jsonObject.getString("url2");
            pushModel.imageUrl = jsonObject.getString("imageUrl");
            pushModel.imageWidth = jsonObject.getInt("imageWidth");
            pushModel.imageHeight = jsonObject.getInt("imageHeight");
        } catch (JSONException ex) {
            throw new RuntimeException("Push json is malformed", ex);
        }

        return pushModel;
    }

    /**
     * 0 declares that the parcelled form holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getAction() {
        return action;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public String getMessage() {
        return message;
    }

    public String getNegativeAction() {
        return negativeAction;
    }

    public String getNegativeText() {
        return negativeText;
    }

    public String getPositiveAction() {
        return positiveAction;
    }

    public String getPositiveText() {
        return positiveText;
    }

    public String getTargetCampaignId() {
        return targetCampaignId;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the timestamp, so identity depends on creation time or on the timestamp carried in
     * the JSON.
     */
    public String getUniqueKey() {
        return timestamp;
    }

    public String getUrl1() {
        return url1;
    }

    public String getUrl2() {
        return url2;
    }

    /**
     * All four checks must pass: a url of "  " trims to empty and gives false, and width 300 with
     * height 0 also gives false.
     */
    public boolean hasImage() {
        return imageUrl != null && imageUrl.trim().length() > 0 && imageWidth > 0 && imageHeight > 0;
    }

    public boolean isCustom() {
        return custom;
    }

    /**
     * Case-sensitive exact match, so "URL" or a null action gives false.
     */
    public boolean isUrlOpenAction() {
        return "url".equals(action);
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNegativeAction(String negativeAction) {
        this.negativeAction = negativeAction;
    }

    public void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }

    public void setPositiveAction(String positiveAction) {
        this.positiveAction = positiveAction;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public void setTargetCampaignId(String targetCampaignId) {
        this.targetCampaignId = targetCampaignId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl1(String url1) {
        this.url1 = url1;
    }

    public void setUrl2(String url2) {
        this.url2 = url2;
    }

    /**
     * Returns null only when a JSONException is thrown, after printing its trace. With org.json,
     * put with a null value leaves that key out, so fields that are null are absent from the
     * output.
     */
    public String toJson() {
        String json = null;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("positiveAction", positiveAction);
            jsonObject.put("negativeAction", negativeAction);
            jsonObject.put("title", title);
            jsonObject.put("type", type);
            jsonObject.put("message", message);
            jsonObject.put("positiveText", positiveText);
            jsonObject.put("negativeText", negativeText);
            jsonObject.put("campaignId", campaignId);
            jsonObject.put("targetCampaignId", targetCampaignId);
            jsonObject.put("timestamp", timestamp);
            jsonObject.put("custom", isCustom());
            jsonObject.put("action", action);
            jsonObject.put("url1", url1);
            jsonObject.put("url2", url2);
            jsonObject.put("imageUrl", imageUrl);
            jsonObject.put("imageWidth", imageWidth);
            jsonObject.put("imageHeight", imageHeight);

            json = jsonObject.toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return json;
    }

    /**
     * The write order here is the contract the Parcel constructor reads back; keep the two in
     * step.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(positiveAction);
        dest.writeString(negativeAction);
        dest.writeString(title);
        dest.writeString(type);
        dest.writeString(message);
        dest.writeString(positiveText);
        dest.writeString(negativeText);
        dest.writeString(campaignId);
        dest.writeString(targetCampaignId);
        dest.writeString(timestamp);
        dest.writeInt(isCustom() ? 1 : 0);
        dest.writeString(action);
        dest.writeString(url1);
        dest.writeString(url2);
        dest.writeString(imageUrl);
        dest.writeInt(imageWidth);
        dest.writeInt(imageHeight);
    }

}
