/*
 * Turns a map into JSON text. Each key becomes its String.valueOf form, and each value goes
 * through toJsonValue.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class JsonUtils {
    static String toJson(Map<Object, Object> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            // A null key becomes "null". Two keys with the same string form collide, and the later
            // entry in iteration order wins.
            json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
        }
        return json.toString();
    }

    // Maps, collections and arrays become their JSON form; null becomes JSON null.
    static Object toJsonValue(Object value) throws JSONException {
        // wrap returns null for a value it cannot express in JSON, which is turned into an
        // exception here rather than an entry being dropped.
        Object json = JSONObject.wrap(value);
        if (json == null) {
            throw new JSONException("Not a JSON value: " + value);
        }
        return json;
    }
}
