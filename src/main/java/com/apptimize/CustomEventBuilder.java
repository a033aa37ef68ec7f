/*
 * Collects an event name and a property map through chained setters. Each setter returns self(),
 * so a subclass keeps its own type across the chain. build hands the builder itself to
 * CustomEventRequest, which reads the two fields through the static getters.
 */
package com.apptimize;

import java.util.Map;

public abstract class CustomEventBuilder<T extends CustomEventBuilder<T>> extends BaseBuilder<T, CustomEventRequest> {
    private String eventName;
    private Map<String, Object> properties;

    public CustomEventBuilder(SdkContext sdkContext) {
        super(sdkContext);
    }

    public T setEventName(String eventName) {
        this.eventName = eventName;
        return self();
    }

    public T setProperties(Map<String, Object> properties) {
        this.properties = properties;
        return self();
    }

    @Override
    public CustomEventRequest build() {
        return new CustomEventRequest(this);
    }

    static String getEventName(CustomEventBuilder<?> builder) {
        return builder.eventName;
    }

    static Map<String, Object> getProperties(CustomEventBuilder<?> builder) {
        return builder.properties;
    }
}
