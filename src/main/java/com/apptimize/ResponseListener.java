/*
 * A listener with six handle methods that each take a JSONObject, plus onComplete and onEmpty,
 * which carry no data.
 */
package com.apptimize;

import org.json.JSONObject;

public interface ResponseListener {
    void handleConfig(JSONObject json);

    void handleEvents(JSONObject json);

    void handleState(JSONObject json);

    void onComplete();

    void handleError(JSONObject json);

    void handleUpdate(JSONObject json);

    void handleReset(JSONObject json);

    void onEmpty();
}
