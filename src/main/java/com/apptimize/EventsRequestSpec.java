package com.apptimize;

import java.io.InputStream;

import org.json.JSONArray;

/**
 * A download of a JSON array of events; the query follows the path.
 */
class EventsRequestSpec extends Request<JSONArray> {
    private final ApiClient client;

    EventsRequestSpec(ApiClient client, String path, String version, String query) {
        super(client, path + query, version);
        this.client = client;
    }

    @Override
    JSONArray parseResponse(InputStream stream) {
        return ApiClient.readJsonArray(client, stream);
    }
}
