package com.apptimize;

import org.json.JSONObject;

/**
 * Receives the SDK's error reports.
 */
public interface ErrorListener {
    void onError(JSONObject report);
}
