/*
 * Queues a "campaign" event that carries the ask string in a CampaignModel.
 */
package com.elbelor.sdk.request;

import com.elbelor.sdk.event.CampaignModel;
import com.elbelor.sdk.event.EventModel;

public class CampaignRequest extends VPEventRequest {
    
    private String ask;
    
    public CampaignRequest(String ask) {
        super(EVENT_CAMPAIGN);
        
        this.ask = ask;
    }
    
    /**
     * The cast holds because the base class passes in the object made by createEventModel below,
     * and that is always a CampaignModel.
     */
    @Override
    protected void onCreateEventModel(EventModel eventModel) {
        ((CampaignModel)eventModel).setAsk(ask);
    }
    
    @Override
    protected EventModel createEventModel() {
        return new CampaignModel();
    }
    
    @Override
    protected String getLogMessage() {
        return String.format("trackCampaign(ask: %s)", ask);
    }
}
