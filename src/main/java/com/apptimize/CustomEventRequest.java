/*
 * Immutable event record holding a custom event name and property map, taken from a
 * CustomEventBuilder and written into a JSON object when serialized.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class CustomEventRequest extends EventRecord {

    // fields

    private final String eventName;
    private final Map<String, Object> properties;

    // construction

    public static CustomEventBuilder<?> createBuilder() {
        return new CustomEventBuilderImpl(SdkContext.defaultContext);
    }

    protected CustomEventRequest(CustomEventBuilder<?> builder) {
        super(builder);
        this.eventName = CustomEventBuilder.getEventName(builder);
        // The builder's properties are copied into a new map and wrapped as unmodifiable, so later
        // changes to the builder's map do not reach this request.
        this.properties = Collections.unmodifiableMap(new HashMap<>(CustomEventBuilder.getProperties(builder)));
    }

    // serialization

    @Override
    protected void writeTo(JSONObject result) throws JSONException {
        result.put("", this.eventName);
        result.put("", new JSONObject(this.properties));
    }
}
