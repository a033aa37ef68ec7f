/*
 * Holds three collections keyed by test id and converts them to and from JSON. Under "reached",
 * each id string maps to a two-element array of reach time and phase; "active" lists the ids.
 * toJson and fromJson mirror each other, so what one writes the other reads back.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the SDK keeps of the user's enrollment: when each test was first reached, in which
 * phase, and the tests of the last persisted snapshot.
 */
class EnrollmentData {
    final Map<Long, Long> reachDates = new HashMap<>();
    final Map<Long, Integer> reachPhases = new HashMap<>();
    final Set<Long> activeTestIds = new HashSet<>();

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONObject reached = new JSONObject();
            for (Map.Entry<Long, Long> entry : reachDates.entrySet()) {
                // For example, test 42 reached at time 1000 in phase 2 becomes "42": [1000, 2].
                reached.put(entry.getKey().toString(), new JSONArray().put(entry.getValue()).put(reachPhases.get(entry.getKey())));
            }
            json.put("reached", reached).put("active", new JSONArray(activeTestIds));
        } catch (JSONException e) {
            DebugLogger.logError(EnrollmentStore.TAG, "Cannot write the enrollment", e);
        }
        return json;
    }

    static EnrollmentData fromJson(JSONObject json) {
        EnrollmentData data = new EnrollmentData();
        JSONObject reached = json.optJSONObject("reached");
        for (Iterator<String> keys = reached == null ? null : reached.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            JSONArray entry = reached.optJSONArray(key);
            // optLong and optInt fall back to 0, so a short or non-numeric array gives a time or
            // phase of 0.
            data.reachDates.put(Long.valueOf(key), entry.optLong(0));
            data.reachPhases.put(Long.valueOf(key), entry.optInt(1));
        }
        JSONArray active = json.optJSONArray("active");
        // A missing "reached" or "active" section leaves the matching collection empty.
        for (int i = 0; active != null && i < active.length(); i++) {
            data.activeTestIds.add(active.optLong(i));
        }
        return data;
    }
}
