package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * The event kinds by the letter that starts the keys of their metrics.
 */
class EventTypeCodes {
    static final Map<String, EventPayload> byLetter = new HashMap<>();

    static {
        for (EventPayload payload : EventPayload.values()) {
            byLetter.put(payload.getV3Prefix().substring(0, 1), payload);
        }
    }
}
