package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record of the metadata as the live editor is sent it: its id, its content and the version
 * of the context it was read in.
 */
class RecordEntry extends JSONObject {
    RecordEntry(SessionManager sessionManager, Long id, PendingRecord record, EvaluationContext context) throws JSONException {
        put("id", id);
        put("record", record.json);
        put("version", context.getVersion());
    }
}
