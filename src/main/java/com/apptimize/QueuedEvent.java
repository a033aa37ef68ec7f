package com.apptimize;

import org.json.JSONObject;

/**
 * An event as the app queued it, waiting to go out with the others.
 */
class QueuedEvent {
    final JSONObject json;

    QueuedEvent(JSONObject json) {
        this.json = json;
    }
}
