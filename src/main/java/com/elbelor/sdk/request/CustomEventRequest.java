/*
 * Builds an event with a caller-chosen name: chained setters collect a category, a label and
 * either a single value or a map of values, and onCreateEventModel then copies them into the model
 * under a prefixed name.
 */
package com.elbelor.sdk.request;

import com.elbelor.sdk.event.EventModel;
import com.elbelor.sdk.util.StringUtils;

import java.util.Map;

public class CustomEventRequest extends VPEventRequest {

    protected String category;
    protected String label;
    protected String value;
    private Map<String, String> values;

    public CustomEventRequest(String name) {
        super(name);
    }

    public CustomEventRequest category(String category) {
        this.category = category;
        return this;
    }

    public CustomEventRequest label(String label) {
        this.label = label;
        return this;
    }

    public CustomEventRequest value(String value) {
        this.value = value;
        return this;
    }

    /**
     * The map is sent only when no non-empty single value was set, as onCreateEventModel shows.
     */
    @Deprecated
    public CustomEventRequest values(Map<String, String> values) {
        this.values = values;

        return this;
    }

    /**
     * This runs after the base class has set the plain name, so the prefixed name replaces it; a
     * name of "buy" is sent as "u_buy".
     */
    @Override
    protected void onCreateEventModel(EventModel eventModel) {
        // custom event names are prefixed with the "u_" namespace
        eventModel.setEventName("u_" + name);
        eventModel.setEventCategory(category);
        eventModel.setEventLabel(label);

        // A non-empty value wins and the map is dropped; otherwise the map is set, and it is null
        // if values was never called.
        if (StringUtils.isNotEmpty(value)) {
            eventModel.setEventValue(value);
        } else {
            eventModel.setEventValues(values);
        }
    }

    @Override
    protected String getLogMessage() {
        if (StringUtils.isNotEmpty(value)) {
            return String.format("trackEvent(category: %s, action(eventName): %s, label: %s, value: %s)",
                    category, name, label, value);
        }
        return String.format("trackEvent(category: %s, action(eventName): %s, label: %s, values map: %s)",
                category, name, label, values);
    }
}
