package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One step of a path to a view.
 */
abstract class PathElement {
    abstract JSONObject toJson() throws JSONException;
}
