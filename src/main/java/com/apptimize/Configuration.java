/*
 * Holds three settings: key patterns by name, the event kinds that may be tracked, and enrollment
 * sink names in order. fromJson reads each from its own key. It falls back to no patterns, every
 * event kind and no sinks, the same defaults the public constructor gives for all but the
 * patterns.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's configuration: the URL pattern of each key that a condition may name, the kinds of
 * event that may be tracked, and the data sinks that enrollments go to.
 */
public class Configuration {
    private final Map<String, Object> keyPatterns;
    private final Set<EventPayload> allowedEventTypes;
    private final List<String> enrollmentSinkNames;

    public Configuration(Map<String, Object> keyPatterns) {
        this(keyPatterns, EnumSet.allOf(EventPayload.class), Collections.<String>emptyList());
    }

    Configuration(Map<String, Object> keyPatterns, Set<EventPayload> allowedEventTypes, List<String> enrollmentSinkNames) {
        this.keyPatterns = keyPatterns;
        this.allowedEventTypes = allowedEventTypes;
        this.enrollmentSinkNames = enrollmentSinkNames;
    }

    // Read from a metadata configuration; what it leaves out keeps its default.
    static Configuration fromJson(JSONObject json) {
        Map<String, Object> patterns = new HashMap<>();
        JSONObject patternsJson = json.optJSONObject("keyPatterns");
        // A missing or non-object keyPatterns leaves the map empty; values are kept as the JSON
        // holds them, nested objects included.
        for (Iterator<String> keys = patternsJson == null ? null : patternsJson.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            patterns.put(key, patternsJson.opt(key));
        }
        Set<EventPayload> allowed = EnumSet.allOf(EventPayload.class);
        JSONArray allowedJson = json.optJSONArray("allowedEventTypes");
        // Only a missing array means every kind. An empty array, or one naming no known key,
        // allows none. Unknown names are dropped and repeats add nothing: ["k","k","z"] with only
        // "k" known gives a one-element set.
        if (allowedJson != null) {
            allowed = EnumSet.noneOf(EventPayload.class);
            for (EventPayload payload : EventPayload.values()) {
                for (int i = 0; i < allowedJson.length(); i++) {
                    if (payload.getKey().equals(allowedJson.optString(i))) {
                        allowed.add(payload);
                    }
                }
            }
        }
        List<String> sinks = new ArrayList<>();
        JSONArray sinksJson = json.optJSONArray("enrollmentSinks");
        for (int i = 0; sinksJson != null && i < sinksJson.length(); i++) {
            // The list keeps one name per array element, in array order, duplicates included.
            sinks.add(sinksJson.optString(i));
        }
        return new Configuration(patterns, allowed, sinks);
    }

    public Map<String, Object> getKeyPatterns() {
        return keyPatterns;
    }

    public Set<EventPayload> getAllowedEventTypes() {
        return allowedEventTypes;
    }

    public List<String> getEnrollmentSinkNames() {
        return enrollmentSinkNames;
    }
}
