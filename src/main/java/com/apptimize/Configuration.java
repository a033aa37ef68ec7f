package com.apptimize;

import java.util.Map;

/**
 * The SDK's configuration: the URL pattern of each key that a condition may name.
 */
public class Configuration {
    private final Map<String, Object> keyPatterns;

    public Configuration(Map<String, Object> keyPatterns) {
        this.keyPatterns = keyPatterns;
    }

    public Map<String, Object> getKeyPatterns() {
        return keyPatterns;
    }
}
