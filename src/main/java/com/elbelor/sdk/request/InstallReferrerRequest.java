/*
 * Queues an "install_referrer" event that puts the given referrer string in the model's referrer
 * field; the same string appears in the checkpoint log message.
 */
package com.elbelor.sdk.request;

import com.elbelor.sdk.event.EventModel;

public class InstallReferrerRequest extends VPEventRequest {
    private String referrer;
    
    public InstallReferrerRequest(String referrer) {
        super(EVENT_INSTALL_REFERRER);
        
        this.referrer = referrer;
    }
    
    @Override
    protected void onCreateEventModel(EventModel eventModel) {
        eventModel.setReferrer(referrer);
    }
    
    @Override
    protected String getLogMessage() {
        return String.format("trackInstallReferrer(referrer: %s)", referrer);
    }
}
