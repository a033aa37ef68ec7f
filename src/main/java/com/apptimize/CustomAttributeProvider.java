package com.apptimize;

import java.util.Map;

/**
 * Gives conditions the user's attributes, as the event recorder keeps them, and the custom ones
 * to record with the results.
 */
class CustomAttributeProvider implements AttributeProvider {
    private final EventRecorder recorder;

    CustomAttributeProvider(EventRecorder recorder) {
        this.recorder = recorder;
    }

    Map<String, Object> getAttributes() {
        return recorder.getByCategory(AttributeType.CUSTOM);
    }

    @Override
    public boolean hasAttribute(String key) {
        return recorder.getAllProperties().containsKey(key);
    }

    @Override
    public Object getAttribute(String key) {
        return recorder.getAllProperties().get(key);
    }
}
