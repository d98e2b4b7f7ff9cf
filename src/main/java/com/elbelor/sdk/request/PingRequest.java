/*
 * Queues a "ping" event; cause appears only in the log message, not in the model.
 */
package com.elbelor.sdk.request;

import com.elbelor.sdk.SessionManager;
import com.elbelor.sdk.event.EventModel;

public class PingRequest extends VPEventRequest {
    
    private String cause;
    
    public PingRequest(String cause) {
        super(EVENT_PING);
        
        this.cause = cause;
    }
    
    @Override
    protected void onCreateEventModel(EventModel eventModel) {
        //NOP
    }
    
    /**
     * Refreshes the session key and last ping time on SessionManager before the base send
     * validates and queues the event.
     */
    @Override
    public void send() {
        SessionManager.getInstance().updateSessionKey();
        SessionManager.getInstance().updateLastPingTime();
        
        super.send();
    }
    
    @Override
    protected String getLogMessage() {
        return String.format("trackPing : %s", cause);
    }
}
