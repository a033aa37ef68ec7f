package com.apptimize;

import org.json.JSONObject;

/**
 * The configuration of the metadata that the running SDK applies.
 */
class Environment {
    static Configuration current() {
        return Apptimize.core == null ? Configuration.fromJson(new JSONObject())
                : Apptimize.core.getExperiments().getConfiguration();
    }
}
