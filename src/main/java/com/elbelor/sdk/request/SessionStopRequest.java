/*
 * Queues a "session_stop" event with only its name set; the hook adds nothing and the log message
 * reads stopSession.
 */
package com.elbelor.sdk.request;

import com.elbelor.sdk.event.EventModel;

public class SessionStopRequest extends VPEventRequest {
    
    public SessionStopRequest() {
        super(EVENT_SESSION_STOP);
    }
    
    @Override
    protected void onCreateEventModel(EventModel eventModel) {
        //NOP
    }
    
    @Override
    protected String getLogMessage() {
        return "stopSession";
    }
}
