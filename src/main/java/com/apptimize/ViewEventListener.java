package com.apptimize;

import org.json.JSONObject;

/**
 * Takes the configuration of metadata that is applied.
 */
interface ViewEventListener {
    void onViewEvent(JSONObject data);
}
