package com.apptimize;

import org.json.JSONObject;

/**
 * A record of the metadata, sent to the editor with its id.
 */
class PendingRecord {
    private final Long id;
    final JSONObject json;

    PendingRecord(JSONObject json) {
        this.json = json;
        this.id = json.has("id") ? json.optLong("id") : null;
    }

    Long getId() {
        return id;
    }
}
