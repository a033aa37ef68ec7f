package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The last record of a user: the app names another user from here on.
 */
class EventSpec extends EventRecord {
    final String newId;

    static EventBuilder<?> newBuilder() {
        return new EventRequest(SdkContext.defaultContext);
    }

    EventSpec(EventBuilder<?> builder) {
        super(builder);
        newId = builder.newId;
    }

    @Override
    protected void writeTo(JSONObject result) throws JSONException {
        result.putOpt("newId", newId);
    }
}
