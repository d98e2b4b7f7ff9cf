/*
 * Queues a "push_open" event that puts the given campaign id in the model's DSP campaign id field,
 * the same field PurchaseEventRequest uses for its campaign id.
 */
package com.elbelor.sdk.request;

import com.elbelor.sdk.event.EventModel;

public class PushOpenRequest extends VPEventRequest {
    
    private String campaignId;
    
    public PushOpenRequest(String campaignId) {
        super(EVENT_PUSHOPEN);
        
        this.campaignId = campaignId;
    }
    
    @Override
    protected void onCreateEventModel(EventModel eventModel) {
        eventModel.setDspCampaignId(campaignId);
    }
    
    @Override
    protected String getLogMessage() {
        return String.format("trackPushOpen(campaignId: %s)", campaignId);
    }
}
