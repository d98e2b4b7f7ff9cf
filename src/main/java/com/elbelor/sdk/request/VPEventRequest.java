/*
 * Base of the event requests: send checks isValidParameters, logs a checkpoint, builds a model
 * through the createEventModel and onCreateEventModel hooks, and hands that model with the log
 * message to the shared EventQueue.
 */
package com.elbelor.sdk.request;

import com.elbelor.sdk.EventQueue;
import com.elbelor.sdk.event.EventModel;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;

public abstract class VPEventRequest {
    
    public static final String EVENT_INSTALL = "install";
    public static final String EVENT_CAMPAIGN = "campaign";
    public static final String EVENT_INSTALL_REFERRER = "install_referrer";
    public static final String EVENT_UPDATE = "update";
    public static final String EVENT_PUSHOPEN = "push_open";
    public static final String EVENT_PING = "ping";
    public static final String EVENT_SESSION_START = "session_start";
    public static final String EVENT_SESSION_STOP = "session_stop";
    
    protected final String name;
    
    public VPEventRequest(String name) {
        this.name = name;
    }
    
    /**
     * Invalid requests return silently, with no log and nothing queued; getLogMessage is evaluated
     * twice, once for the checkpoint and once for the queue.
     */
    public void send() {
        if (!isValidParameters()) {
            return;
        }
        
        logCheckPoint();
        
        EventModel eventModel = prepareEventModel();
        EventQueue.getInstance().addEvent(eventModel, getLogMessage());
    }
    
    private void logCheckPoint() {
        VPLog.cp("VPEventRequest", getLogMessage());
    }
    
    /**
     * Order matters: the name is set before the hook runs, so subclasses can read it or overwrite
     * it.
     */
    private EventModel prepareEventModel() {
        EventModel eventModel = createEventModel();
        eventModel.setEventName(name);
        onCreateEventModel(eventModel);
        
        return eventModel;
    }
    
    protected EventModel createEventModel() {
        return new EventModel();
    }
    
    /**
     * Subclasses tighten this by combining it with their own checks.
     */
    protected boolean isValidParameters() {
        return StringUtils.isNotEmpty(name);
    }
    
    protected abstract void onCreateEventModel(EventModel eventModel);
    
    protected abstract String getLogMessage();
}
