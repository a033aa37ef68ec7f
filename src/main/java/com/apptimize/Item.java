package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a visual change does to the views that its path selects.
 */
interface Item {
    JSONObject toJson() throws JSONException;

    // A short text of the item for diagnostics.
    String describe();

    // What the SDK is to do when a view that the change selects is matched; null for nothing.
    Object getAction();
}
