/*
 * Downloads a JSON array with no version and collects its entries as strings into a set, so
 * duplicates collapse. When the array cannot be read, the result is null instead of an empty set.
 */
package com.apptimize;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

/**
 * A download of a JSON array of keys, read as a set.
 */
class KeysRequestSpec extends Request<Set<String>> {
    private final ApiClient client;

    KeysRequestSpec(ApiClient client, String path) {
        // A null version is passed, so this download carries no version.
        super(client, path, null);
        this.client = client;
    }

    @Override
    Set<String> parseResponse(InputStream stream) {
        JSONArray array = ApiClient.readJsonArray(client, stream);
        if (array == null) {
            return null;
        }
        Set<String> keys = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            // optString gives each entry's string form, so a number such as 5 becomes "5".
            keys.add(array.optString(i));
        }
        return keys;
    }
}
