package com.apptimize;

import java.util.HashMap;

/**
 * The attributes of one call: a single name and its value.
 */
class AttributeMap extends HashMap<String, Object> {
    AttributeMap(ExperimentManager manager, String key, Object value) {
        put(key, value);
    }
}
