package com.apptimize;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the app stands in a test: the test, its cycle, and its phase (how many times it
 * enrolled), -1 where unknown.
 */
class EnrollmentDataPoint {
    final long id;
    final long cycle;
    final long phase;

    EnrollmentDataPoint(long id, long cycle, long phase) {
        this.id = id;
        this.cycle = cycle;
        this.phase = phase;
    }

    long getSequence() {
        return phase;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", id).put("cycle", cycle).put("phase", phase);
    }

    static JSONArray toJson(List<EnrollmentDataPoint> points) throws JSONException {
        JSONArray result = new JSONArray();
        for (EnrollmentDataPoint point : points) {
            result.put(point.toJson());
        }
        return result;
    }
}
