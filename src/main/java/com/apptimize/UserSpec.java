/*
 * An event record that also carries the previous id, copied from the builder when constructed and
 * written out by writeTo.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The first record of a user, naming the user before.
 */
class UserSpec extends EventRecord {
    final String previousId;

    static UserBuilder<?> newBuilder() {
        return new UserRequest(SdkContext.defaultContext);
    }

    UserSpec(UserBuilder<?> builder) {
        super(builder);
        previousId = builder.previousId;
    }

    @Override
    protected void writeTo(JSONObject result) throws JSONException {
        // putOpt skips the key when previousId is null, so a record without a previous id has no
        // such field.
        result.putOpt("previousId", previousId);
    }
}
