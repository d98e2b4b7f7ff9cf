/*
 * Produces a one-entry map that holds a tracking URL under "customUrl", with {name} placeholders
 * filled from values added through putTemplateValue. Those values must be put before toMap is
 * called to take effect.
 */
package com.elbelor.sdk.event;

import com.elbelor.sdk.UserInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomTrackingModel extends DataModel {
    public static final String TRACKING_URL_KEY = "customUrl";

    private String trackingUrl;

    private Map<String, Object> templateMap = new HashMap<>();

    public CustomTrackingModel(String trackingUrl) {
        this.trackingUrl = trackingUrl;
    }

    public CustomTrackingModel putTemplateValue(String key, Object value) {
        templateMap.put(key, value);
        return this;
    }

    @Override
    public HashMap<String, Object> toMap(UserInfo userInfo) {
        HashMap<String, Object> map = new HashMap<>();
        // When no values were added, placeholders stay in the URL as written.
        if (templateMap.isEmpty()) {
            map.put(TRACKING_URL_KEY, trackingUrl);
        } else {
            // Names may hold only letters, digits and underscores. With package_name set to
            // "com.a", "u?p={package_name}" becomes "u?p=com.a". A placeholder with no stored
            // value is dropped, so "u?p={x}" becomes "u?p=".
            Pattern p = Pattern.compile("\\{([_a-zA-Z0-9]+)\\}");
            int start = 0;
            StringBuilder sb = new StringBuilder();
            Matcher m = p.matcher(trackingUrl);
            while(m.find()) {
                sb.append(trackingUrl.substring(start, m.start()));
                String k = m.group(1);
                Object obj = templateMap.get(k);
                if (obj != null) {
                    if (obj instanceof String) {
                        sb.append( (String)obj );
                    } else {
                        sb.append( obj.toString() );
                    }
                }
                start = m.end();
            }
            // Appends whatever follows the last placeholder, or the whole URL if none matched.
            sb.append(trackingUrl.substring(start, trackingUrl.length()));
            map.put(TRACKING_URL_KEY, sb.toString());
        }
        return map;
    }
}
