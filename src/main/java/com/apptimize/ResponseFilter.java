package com.apptimize;

import org.json.JSONObject;

/**
 * Looks at a downloaded metadata response before it is processed, and may have it skipped.
 */
interface ResponseFilter {
    void inspect(JSONObject response);

    boolean shouldSkip();
}
