/*
 * Reads the whole response body as UTF-8 and parses it as one JSON object. A malformed body is
 * logged at debug level and gives null, while I/O errors propagate to the caller.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A configuration download whose body is a JSON object.
 */
class JsonConfigRequestSpec extends Request<JSONObject> {
    JsonConfigRequestSpec(ApiClient client, String path, String version) {
        super(client, path, version);
    }

    @Override
    JSONObject parseResponse(InputStream stream) throws IOException {
        try {
            return new JSONObject(new String(StreamUtil.toByteArray(stream), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // Callers must expect null here, meaning the body was read but was not a JSON object.
            DebugLogger.logDebug(ApiClient.TAG, name, e);
            return null;
        }
    }
}
