/*
 * An event model with one extra field, sent under the key "ask" alongside the common entries built
 * by EventModel.toMap.
 */
package com.elbelor.sdk.event;

import com.elbelor.sdk.UserInfo;

import java.util.HashMap;

public class CampaignModel extends EventModel {

    private String ask;

    public String getAsk() {
        return ask;
    }

    public void setAsk(String ask) {
        this.ask = ask;
    }

    @Override
    public HashMap<String, Object> toMap(UserInfo userInfo) {
        HashMap<String, Object> entries = super.toMap(userInfo);
        // The key is written even when ask is null.
        entries.put("ask", ask);

        return entries;
    }

    @Override
    public String toString() {
        return getEventName() + " : " + getEventValue() + ", " + getDspCampaignId();
    }
}
