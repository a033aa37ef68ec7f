/*
 * Holds the fields shared by every recorded event, copied once from a builder, and writes them
 * into a JSON object whose "type" is the concrete class's simple name. Subclasses add their own
 * keys through writeTo, which toJson calls after the shared keys. The static helpers read the
 * shared fields back out of such a JSON object.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A numbered, stamped record of what the app did, as the store keeps it and the upload sends it.
 */
abstract class EventRecord {
    static int flag;
    static int debugFlag;

    final long sequence;
    final long timestamp;
    final String id;
    final Map<String, Object> attributes;
    final long startTime;
    final long parentTime;
    final long uptime;

    /**
     * The attributes map is stored by reference, so the record and the builder share one map.
     */
    protected EventRecord(BaseBuilder<?, ?> builder) {
        sequence = builder.sequence;
        timestamp = builder.timestamp;
        id = builder.id;
        attributes = builder.attributes;
        startTime = builder.startTime;
        parentTime = builder.parentTime;
        uptime = builder.uptime;
    }

    protected abstract void writeTo(JSONObject result) throws JSONException;

    /**
     * Because writeTo runs last, a subclass that puts one of the shared keys replaces its value.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", getClass().getSimpleName());
        json.put("sequence", sequence);
        json.put("timestamp", timestamp);
        // putOpt leaves "id" out when it is null, which is the case that idOf reports as null.
        json.putOpt("id", id);
        json.put("attributes", new JSONObject(attributes));
        json.put("startTime", startTime);
        json.put("parentTime", parentTime);
        json.put("uptime", uptime);
        writeTo(json);
        return json;
    }

    /**
     * getLong throws when the key is missing or not a number, so a record without a sequence
     * cannot be read.
     */
    static long sequenceOf(JSONObject json) throws JSONException {
        return json.getLong("sequence");
    }

    static long timestampOf(JSONObject json) throws JSONException {
        return json.getLong("timestamp");
    }

    static String idOf(JSONObject json) {
        return json.optString("id", null);
    }

    /**
     * Copies the nested object's entries into a new map, so later changes to the JSON do not reach
     * it. It throws when "attributes" is missing or is not an object.
     */
    static Map<String, Object> attributesOf(JSONObject json) throws JSONException {
        JSONObject attributes = json.getJSONObject("attributes");
        Map<String, Object> result = new HashMap<>();
        for (Iterator<String> keys = attributes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            result.put(key, attributes.get(key));
        }
        return result;
    }
}
