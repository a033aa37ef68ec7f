package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A test's result: the enrollment it belongs to, and where it stands in that enrollment's sequence.
 */
class SequenceSpec extends EventRecord {
    final long cursor;
    final EnrollmentDataPoint identity;

    static SequenceBuilder<?> createBuilder() {
        return new SessionRequest(SdkContext.defaultContext);
    }

    SequenceSpec(SequenceBuilder<?> builder) {
        super(builder);
        cursor = SequenceBuilder.cursorOf(builder);
        identity = SequenceBuilder.identityOf(builder);
    }

    @Override
    protected void writeTo(JSONObject result) throws JSONException {
        result.put("cursor", cursor);
        result.put("enrollment", identity.toJson());
    }
}
