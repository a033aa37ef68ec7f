package com.apptimize;

/**
 * Where a tracked event comes from: its key, and the prefix of the metrics it counts.
 */
public enum EventPayload {
    METRIC("metric", "m"),
    ATTRIBUTE("attribute", "a"),
    LIFECYCLE("lifecycle", "l"),
    INTERACTION("interaction", "i"),
    STATE("state", "s"),
    METHOD_CALL("method_call", "c");

    private final String key;
    private final String letter;

    EventPayload(String key, String letter) {
        this.key = key;
        this.letter = letter;
    }

    public String getKey() {
        return key;
    }

    public String getV3Prefix() {
        return letter + "_";
    }
}
