/*
 * Queues a "session_start" event with only its name set; the hook adds nothing and the log message
 * reads startSession.
 */
package com.elbelor.sdk.request;

import com.elbelor.sdk.event.EventModel;

public class SessionStartRequest extends VPEventRequest {
    
    public SessionStartRequest() {
        super(EVENT_SESSION_START);
    }
    
    @Override
    protected void onCreateEventModel(EventModel eventModel) {
        //NOP
    }
    
    @Override
    protected String getLogMessage() {
        return "startSession";
    }
}
