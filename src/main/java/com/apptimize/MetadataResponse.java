/*
 * An immutable value holding one upload's timestamp, its snapshot id and time, metric values by
 * name and reached test ids, with getters and a JSON form.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The results gathered so far, as one upload carries them: metric values, the tests reached,
 * and the metadata snapshot they were gathered under.
 */
class MetadataResponse {
    private final long timestamp;
    private final String snapshotId;
    private final long snapshotTime;
    private final Map<String, Double> values;
    private final Set<Long> reachedTests;

    MetadataResponse(long timestamp, String snapshotId, long snapshotTime, Map<String, Double> values,
                     Set<Long> reachedTests) {
        this.timestamp = timestamp;
        this.snapshotId = snapshotId;
        this.snapshotTime = snapshotTime;
        // Both collections are copied and wrapped as unmodifiable, so later changes to the
        // caller's map or set don't show here, and getters can't be used to change them. A null
        // map or set throws NullPointerException.
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
        this.reachedTests = Collections.unmodifiableSet(new HashSet<>(reachedTests));
    }

    long getTimestamp() {
        return timestamp;
    }

    String getSnapshotId() {
        return snapshotId;
    }

    long getSnapshotTime() {
        return snapshotTime;
    }

    Map<String, Double> getValues() {
        return values;
    }

    Set<Long> getReachedTests() {
        return reachedTests;
    }

    JSONObject toJson() throws JSONException {
        // Values become a nested object keyed by metric name, and reachedTests becomes an array in
        // the set's unspecified iteration order.
        return new JSONObject().put("timestamp", timestamp).put("snapshotId", snapshotId)
                .put("snapshotTime", snapshotTime).put("values", new JSONObject(values))
                .put("reachedTests", new JSONArray(reachedTests));
    }
}
