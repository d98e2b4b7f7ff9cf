/*
 * Base for event payloads. Subclasses supply toMap, toJsonEvent turns that map into a JSONObject
 * with nested HashMap values wrapped as JSONObject, and retryCount counts attempts through
 * increaseRetryCount.
 */
package com.elbelor.sdk.event;

import com.elbelor.sdk.UserInfo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DataModel {
    int retryCount = 0;

    public int getRetryCount() {
        return retryCount;
    }

    public void increaseRetryCount() {
        ++retryCount;
    }

    public abstract HashMap<String, Object> toMap(UserInfo userInfo);

    public final JSONObject toJsonEvent(UserInfo userInfo) throws JSONException {
        HashMap<String, Object> map = toMap(userInfo);
        for (String key : map.keySet()) {
            Object value = map.get(key);
            // Replacing the value of an existing key is not a structural change, so the keySet
            // iteration is not disturbed.
            if (value instanceof HashMap) {
                map.put(key, new JSONObject((HashMap<String, Object>)value));
            }
        }
        return new JSONObject(map);
    }
}
