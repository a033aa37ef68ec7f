package com.apptimize;

import org.json.JSONObject;

/**
 * Holds the configuration of the metadata last applied.
 */
class ConfigProvider implements ViewEventListener {
    private volatile Configuration config = Configuration.fromJson(new JSONObject());

    Configuration getConfig() {
        return config;
    }

    @Override
    public void onViewEvent(JSONObject data) {
        config = Configuration.fromJson(data);
    }
}
