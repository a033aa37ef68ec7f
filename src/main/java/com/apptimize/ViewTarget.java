package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A path step that selects a view by its class, id name and index among its siblings.
 */
class ViewTarget extends PathElement {
    final String className;
    final String id;
    final int index;

    ViewTarget(String className, String id, int index) {
        this.className = className;
        this.id = id;
        this.index = index;
    }

    static ViewTarget fromJson(JSONObject json) throws JSONException {
        return new ViewTarget(json.getString("class"), json.optString("id", null), json.optInt("index", -1));
    }

    @Override
    JSONObject toJson() throws JSONException {
        return new JSONObject().put("class", className).put("id", id).put("index", index);
    }
}
