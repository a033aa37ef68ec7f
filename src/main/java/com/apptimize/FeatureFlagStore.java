/*
 * Keeps the flags from the latest configuration under the object's lock. update replaces the whole
 * set, and getFlags hands out a copy, so callers never see a set that is partly updated.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The feature flags that the metadata's configuration turns on or off.
 */
class FeatureFlagStore {
    private final Map<String, Boolean> flags = new HashMap<>();

    synchronized Map<String, Boolean> getFlags() {
        return new HashMap<>(flags);
    }

    synchronized void update(JSONObject config) {
        // Clearing first drops flags that the new configuration no longer lists. A missing
        // "featureFlags" object leaves the set empty.
        flags.clear();
        JSONObject json = config.optJSONObject("featureFlags");
        for (Iterator<String> names = json == null ? null : json.keys(); names != null && names.hasNext(); ) {
            String name = names.next();
            // optBoolean gives false for a value that is neither a boolean nor a "true"/"false"
            // string.
            flags.put(name, json.optBoolean(name));
        }
    }
}
