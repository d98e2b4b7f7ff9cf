/*
 * Queues an "update" event; the model gets only its name, and currentVersion appears only in the
 * checkpoint log message text.
 */
package com.elbelor.sdk.request;

import com.elbelor.sdk.event.EventModel;

public class UpdateRequest extends VPEventRequest {
    
    private String currentVersion;
    
    public UpdateRequest(String currentVersion) {
        super(EVENT_UPDATE);
        
        this.currentVersion = currentVersion;
    }
    
    @Override
    protected void onCreateEventModel(EventModel eventModel) {
        //NOP
    }
    
    @Override
    protected String getLogMessage() {
        return String.format("trackUpdate(version: %s)", currentVersion);
    }
}
