/*
 * Queues an "install" event with no fields beyond its name, which the base class sets before this
 * empty hook.
 */
package com.elbelor.sdk.request;

import com.elbelor.sdk.event.EventModel;

public class InstallRequest extends VPEventRequest {
    
    public InstallRequest() {
        super(EVENT_INSTALL);
    }
    
    @Override
    protected void onCreateEventModel(EventModel eventModel) {
        //NOP
    }
    
    @Override
    protected String getLogMessage() {
        return "trackInstall";
    }
}
