/*
 * Builds the parameter set for an ad request. The constructor records placement, ad dimension, ad
 * count, screen orientation and resolution, while the overridden initializeValues, run from the
 * base constructor, fills in network type, character sets, output format and a millisecond clock
 * value. toMap adds these keys on top of the common event entries, and toJsonEncodedParams
 * flattens that map into string values.
 */
package com.elbelor.sdk.event;

import android.content.Context;
import android.graphics.Point;

import com.elbelor.sdk.AdDimension;
import com.elbelor.sdk.UserInfo;
import com.elbelor.sdk.system.NetworkInfo;
import com.elbelor.sdk.system.ScreenInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class AdQueryModel extends EventModel {
    private static final String ver = "3.0";

    private String orientation;
    private String resolutionX;
    private String resolutionY;
    private String envNetwork;

    private String placement;
    // for add customed args
    private String inchar;
    private String outchar;
    private String output;
    private String dummy;

    private AdDimension adDimension;
    /**
     * This initializer runs after the base constructor finishes, and the constructor body then
     * replaces it with adCount.
     */
    private int count = 1;

    public AdQueryModel(Context context, String placement, AdDimension adDimension, int adCount) {
        this.placement = placement;
        this.adDimension = adDimension;
        this.count = adCount;
        this.orientation = ScreenInfo.getScreenOrientationShort(context);
        Point point = ScreenInfo.getScreenSize(context);
        // The longer side is reported as the width whatever the orientation, so a 1080 by 1920
        // portrait screen gives resolutionX 1920 and resolutionY 1080, with portrait carried by
        // orientation.
        int resolutionX = Math.max(point.x, point.y);
        int resolutionY = Math.min(point.x, point.y);

        this.resolutionX = String.valueOf(resolutionX);
        this.resolutionY = String.valueOf(resolutionY);
    }

    public String getPlacement() {
        return this.placement;
    }

    /**
     * This runs inside the EventModel constructor, before this class's field initializers and
     * constructor body. The fields set here must therefore keep having no initializers, or those
     * would overwrite these values.
     */
    @Override
    protected void initializeValues() {
        super.initializeValues();

        envNetwork = NetworkInfo.getNetworkType().toString();

        // add customed query params.
        inchar = "UTF-8";
        outchar = "UTF-8";
        output = "xml";
        dummy = String.format(Locale.getDefault(), "%d", System.currentTimeMillis());
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    // Converts every value to a string; nested maps become JSON text.
    public HashMap<String, String> toJsonEncodedParams(HashMap<String, String> userInfo) {
        HashMap<String, Object> params = toMap(UserInfo.copy(userInfo));
        HashMap<String, String> jsonEncodedParams = new HashMap<String, String>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Nested maps such as eventValues become JSON text, for example {"level":"3"}. Strings
            // pass through unchanged. Other values go through String.valueOf, so the double
            // revenueAmount 0.0 becomes "0.0" and a null value becomes "null".
            if (entry.getValue() instanceof HashMap) {
                jsonEncodedParams.put(entry.getKey(), new JSONObject((HashMap<String, Object>)entry.getValue()).toString());
            } else if (entry.getValue() instanceof String) {
                jsonEncodedParams.put(entry.getKey(), (String)entry.getValue());
            } else {
                jsonEncodedParams.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }

        return jsonEncodedParams;
    }

    @Override
    public HashMap<String, Object> toMap(UserInfo userInfo) {
        HashMap<String, Object> entries = super.toMap(userInfo);

        entries.put("ver", AdQueryModel.ver);
        entries.put("orientation", orientation);
        entries.put("network", envNetwork);
        entries.put("output", output);
        entries.put("inchar", inchar);
        entries.put("outchar", outchar);
        entries.put("dummy", dummy);
        entries.put("placement", placement);
        entries.put("resolutionWidth", resolutionX);
        entries.put("resolutionHeight", resolutionY);
        // adDimension must be non-null when toMap runs, since both placement sizes are read from
        // it here.
        entries.put("placementWidth", adDimension.getPlacementWidth());
        entries.put("placementHeight", adDimension.getPlacementHeight());
        entries.put("count", count);

        return entries;
    }

    @Override
    public String toString() {
        return getEventName() + " : " + getEventValue() + ", " + getDspCampaignId();
    }
}
