package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where a condition takes the value it compares: each kind reads its own part of the evaluation
 * context by name, and writes itself back under the key that Condition.parse reads it from.
 */
abstract class Source {
    private static final String TAG = Source.class.getSimpleName();

    final String name;
    private final String jsonKey;

    Source(String name, String jsonKey) {
        this.name = name;
        this.jsonKey = jsonKey;
    }

    abstract Object getValue(EvaluationContext context);

    // Whether string values compare as versions (ordered) rather than as plain text.
    boolean evaluate(EvaluationContext context) {
        return false;
    }

    void onValueMissing() {
        DebugLogger.logDebugTagged(TAG, "No value for " + name);
    }

    void writeTo(JSONObject json) throws JSONException {
        json.put(jsonKey, name);
    }
}
