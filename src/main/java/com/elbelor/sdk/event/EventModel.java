/*
 * Holds one analytics event: the fields set by the caller (name, category, label, value, revenue,
 * campaign, content, referrer and order data) and an environment snapshot that the constructor
 * takes through initializeValues from the session, identifier, app and system helpers. toMap
 * writes both groups into one map, along with the client id, SDK identity, a test flag and user
 * entries under a "userInfo_" prefix; DataModel then turns that map into JSON. Because the
 * constructor calls the overridable initializeValues, a subclass override runs before that
 * subclass's own fields are initialized.
 */
package com.elbelor.sdk.event;

import com.elbelor.sdk.IdentifierManager;
import com.elbelor.sdk.SessionManager;
import com.elbelor.sdk.UserInfo;
import com.elbelor.sdk.ElbeLor;
import com.elbelor.sdk.ElbeLorCore;
import com.elbelor.sdk.system.AppInfo;
import com.elbelor.sdk.system.SystemInfo;
import com.elbelor.sdk.util.DateTimeUtils;

import java.util.HashMap;
import java.util.Map;

public class EventModel extends DataModel {

    private final static String TAG = "EventModel";

    private String category;
    private String label;

    private String eventName;
    private String eventValue;
    /**
     * Stays null until putEventValue or setEventValues is called, and toMap leaves out the key
     * while it is null.
     */
    private Map<String, String> eventValues;

    private double revenueAmount;
    private String currency;
    private String productId;
    private String dspCampaignId;
    private String dspContentId;
    private String referrer;
    private String orderId;

    /* event fields */
    private String envAid;
    private String envSessionKey;
    /**
     * The -1 initializer runs before the constructor body, so the base initializeValues replaces
     * it with the session's play duration.
     */
    private long envDuration = -1;
    private String envDeviceId;
    /**
     * Sent as "tracking", with "N" when limited and "Y" otherwise.
     */
    private boolean envTrackingLimited = false;
    private String envTimestamp;
    private String envAppVersion;
    private String envPackageName;
    private String envCountry;
    private String envCarrier;
    private String envDeviceModelName;
    private String envOsName;
    private String envOsVersion;

    /**
     * The environment values are captured here, so the timestamp and session reflect when the
     * object was created, not when it is sent. Setters can still override them afterwards.
     */
    public EventModel() {
        initializeValues();
    }

    public String getAid() {
        return envAid;
    }

    public String getAppVersion() {
        return envAppVersion;
    }

    public String getCarrier() {
        return envCarrier;
    }

    public String getCountry() {
        return envCountry;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDeviceId() {
        return envDeviceId;
    }

    public String getDeviceModelName() {
        return envDeviceModelName;
    }

    public String getDspCampaignId() {
        return dspCampaignId;
    }

    public String getDspContentId() {
        return dspContentId;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventValue() {
        return eventValue;
    }

    public Map<String, String> getEventValues() {
        return eventValues;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOsName() {
        return envOsName;
    }

    public String getOsVersion() {
        return envOsVersion;
    }

    public String getPackageName() {
        return envPackageName;
    }

    public String getProductId() {
        return productId;
    }

    public String getReferrer() {
        return referrer;
    }

    public double getRevenueAmount() {
        return revenueAmount;
    }

    public String getSessionKey() {
        return envSessionKey;
    }

    public String getTimestamp() {
        return envTimestamp;
    }

    /**
     * Overrides must call this version, or the environment fields stay unset. The advertising id
     * is read before the device id because acquireDeviceId takes it as input.
     */
    protected void initializeValues() {
        // Timestamp.
        envTimestamp = DateTimeUtils.getCurrentTimestamp();

        // SessionKey.
        envSessionKey = SessionManager.getInstance().getSessionKey();

        // PlayDuration.
        envDuration = SessionManager.getInstance().getPlayDuration();

        // Advertising ID.
        envAid = IdentifierManager.getInstance().acquireAdvertisingId();

        // DeviceId.
        envDeviceId = IdentifierManager.getInstance().acquireDeviceId(envAid);

        // checks tracking limited
        envTrackingLimited = IdentifierManager.getInstance().isTrackingLimited();

        // AppVersion.
        envAppVersion = AppInfo.getApplicationVersion();

        // PackageName.
        envPackageName = AppInfo.getApplicationPackageName();

        // Country.
        envCountry = SystemInfo.getInstance().getCountry();

        // Carrier.
        envCarrier = SystemInfo.getInstance().getCarrier();

        // DeviceModelName.
        envDeviceModelName = SystemInfo.getInstance().getModelName();

        // OSName.
        envOsName = SystemInfo.getInstance().getOsName();

        // OSVersion.
        envOsVersion = SystemInfo.getInstance().getOsVersion();
    }

    /**
     * An event name beginning with "u_" marks a custom event, so setCustomEventName("level")
     * produces "u_level", which counts as custom. A null name is not custom.
     */
    public boolean isCustom() {
        return (this.eventName != null && this.eventName.startsWith("u_"));
    }

    /**
     * Creates the map on first use. After setEventValues, entries go into the caller's own map,
     * because that map is kept by reference.
     */
    public void putEventValue(String key, String value) {
        if (eventValues == null) {
            eventValues = new HashMap<>();
        }
        eventValues.put(key, value);
    }

    public void setAppVersion(String appVersion) {
        this.envAppVersion = appVersion;
    }

    public void setCarrier(String carrier) {
        this.envCarrier = carrier;
    }

    public void setCountry(String country) {
        this.envCountry = country;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @Deprecated
    public void setCustomEventName(String customEventName) {
        // The "u_" prefix is what makes isCustom return true for this event.
        eventName = "u_" + customEventName;
    }

    public void setDeviceId(String deviceId) {
        this.envDeviceId = deviceId;
    }

    public void setDeviceModelName(String deviceModelName) {
        this.envDeviceModelName = deviceModelName;
    }

    public void setDspCampaignId(String dspCampaignId) {
        this.dspCampaignId = dspCampaignId;
    }

    public void setDspContentId(String dspContentId) {
        this.dspContentId = dspContentId;
    }

    public void setEventCategory(String category) {
        this.category = category;
    }

    public void setEventLabel(String label) {
        this.label = label;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setEventValue(String eventValue) {
        this.eventValue = eventValue;
    }

    public void setEventValues(Map<String, String> eventValues) {
        this.eventValues = eventValues;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setOsName(String osName) {
        this.envOsName = osName;
    }

    public void setOsVersion(String osVersion) {
        this.envOsVersion = osVersion;
    }

    public void setPackageName(String packageName) {
        this.envPackageName = packageName;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public void setRevenueAmount(double revenueAmount) {
        this.revenueAmount = revenueAmount;
    }

    public void setSessionKey(String sessionKey) {
        this.envSessionKey = sessionKey;
    }

    public void setTimestamp(String timestamp) {
        this.envTimestamp = timestamp;
    }

    @Override
    public HashMap<String, Object> toMap(UserInfo userInfo) {
        HashMap<String, Object> entries = new HashMap<>();
        entries.put("eventName", eventName);
        entries.put("eventCategory", category);
        entries.put("eventLabel", label);
        entries.put("eventValue", eventValue);
        if (eventValues != null) {
            entries.put("eventValues", eventValues);
        }
        // Written as a Double, which is 0.0 when no revenue was set.
        entries.put("revenueAmount", revenueAmount);
        entries.put("currency", currency);
        entries.put("productId", productId);
        entries.put("dspCampaignId", dspCampaignId);
        entries.put("dspContentId", dspContentId);
        entries.put("referrer", referrer);
        entries.put("orderId", orderId);

        // user-specific data.
        entries.put("clientId", ElbeLor.getClientId());
        entries.put("session", envSessionKey);
        entries.put("playDuration", envDuration);
        entries.put("eventTimestamp", envTimestamp);
        entries.put("deviceId", envDeviceId);
        // The limited flag is inverted, so "Y" means tracking is allowed.
        entries.put("tracking", (envTrackingLimited ? "N" : "Y"));
        entries.put("appVersion", envAppVersion);
        entries.put("appId", envPackageName);
        entries.put("country", envCountry);
        entries.put("carrier", envCarrier);
        entries.put("deviceModelName", envDeviceModelName);
        entries.put("deviceOs", envOsName);
        entries.put("deviceOsVersion", envOsVersion);
        // Unlike the snapshot fields, the ifa is read again on every toMap call.
        entries.put("ifa", IdentifierManager.getInstance().getIfa());
        entries.put("sdkType", ElbeLor.SDK_TYPE);
        entries.put("sdkVersion", ElbeLor.SDK_VERSION);
        entries.put("sdkCoreType", "Android");
        entries.put("sdkCoreVersion", "1.3.11");

        /* Specially, test log. */
        if (ElbeLorCore.isTest()) {
            // The "test" key is present only in test mode and never appears with any other value.
            entries.put("test", "Y");
        }

        // user-defined data.
        if (userInfo != null) {
            for (String key : userInfo.keySet()) {
                // The prefix keeps user keys from replacing any standard key above, so a key
                // "level" is sent as "userInfo_level".
                entries.put("userInfo_" + key, userInfo.get(key));
            }
        }

        return entries;
    }

    @Override
    public String toString() {
        // The event name is printed as the action, and revenue and environment fields are not
        // included.
        return String.format("category: %s, action(eventName): %s, label: %s, value: %s",
                category, eventName, label, eventValue);
    }
}
