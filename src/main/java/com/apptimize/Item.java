package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a visual change does to the views that its path selects.
 */
interface Item {
    JSONObject toJson() throws JSONException;
}
