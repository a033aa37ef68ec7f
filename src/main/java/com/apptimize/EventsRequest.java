/*
 * Bundles a list of queued events into one record. The builder uses the default SDK context and
 * takes the list. writeTo then puts each event's stored JSON, in list order, into an "events"
 * array after the shared fields.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Events that the app queued, sent together.
 */
class EventsRequest extends EventRecord {
    final List<QueuedEvent> events;

    static Builder createBuilder() {
        return new Builder(SdkContext.defaultContext);
    }

    EventsRequest(Builder builder) {
        super(builder);
        // The list is kept by reference, not copied.
        events = builder.events;
    }

    @Override
    protected void writeTo(JSONObject result) throws JSONException {
        JSONArray array = new JSONArray();
        // setEvents must have been given a list before serializing. An empty list gives an empty
        // array.
        for (QueuedEvent event : events) {
            array.put(event.json);
        }
        result.put("events", array);
    }

    static final class Builder extends BaseBuilder<Builder, EventsRequest> {
        List<QueuedEvent> events;

        Builder(SdkContext sdkContext) {
            super(sdkContext);
        }

        Builder setEvents(List<QueuedEvent> events) {
            this.events = events;
            return this;
        }

        @Override
        public EventsRequest build() {
            return new EventsRequest(this);
        }
    }
}
