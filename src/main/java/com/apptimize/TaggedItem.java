/*
 * Pairs an event name with an action object, and reads and writes that pair as JSON under event
 * and action.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item that binds an action to an event of the views that its change selects.
 */
class TaggedItem implements Item {
    private final String event;
    private final Object action;

    TaggedItem(String event, Object action) {
        this.event = event;
        this.action = action;
    }

    static TaggedItem fromJson(JSONObject json) throws JSONException {
        // getString and get throw JSONException when a key is missing, so a parsed item always has
        // both parts.
        return new TaggedItem(json.getString("event"), json.get("action"));
    }

    String getEvent() {
        return event;
    }

    @Override
    public Object getAction() {
        return action;
    }

    @Override
    public String describe() {
        // An event "click" with the action "open" gives "click:open".
        return event + ":" + action;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Writes the same two keys that fromJson reads.
        return new JSONObject().put("event", event).put("action", action);
    }
}
