package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One step of a path to a view.
 */
abstract class PathElement {
    abstract JSONObject toJson() throws JSONException;

    // How well this step selects the step that a view gives (matcher), whose property values
    // the provider reads: 0 or more (the lower, the closer), or -1 if it does not select it.
    abstract int matchCost(PathElement matcher, ValueProvider provider);
}
