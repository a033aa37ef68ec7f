package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The last record that fits: the store was full with this many, and later ones were dropped.
 */
class OverflowSpec extends EventRecord {
    final long count;

    static OverflowBuilder newBuilder() {
        return new OverflowBuilder(SdkContext.defaultContext);
    }

    OverflowSpec(OverflowBuilder builder) {
        super(builder);
        count = builder.count;
    }

    @Override
    protected void writeTo(JSONObject result) throws JSONException {
        result.put("count", count);
    }
}
