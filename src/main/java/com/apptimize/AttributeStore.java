package com.apptimize;

import java.util.EnumMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's attributes, kept by kind.
 */
class AttributeStore {
    private final Map<AttributeType, Map<String, Object>> byType = new EnumMap<>(AttributeType.class);

    // The kinds of attribute that the app sets, as the live editor is shown them.
    static PropertyFilter current() {
        return type -> type != AttributeType.ENROLLMENT_COUNT && type != AttributeType.CALLED;
    }

    // Merges the attributes into the kind's; true if they changed.
    boolean tryRecord(AttributeType type, Map<String, Object> properties) {
        // A kind with no attributes yet has the same attributes as an empty map.
        Map<String, Object> kept = byType.getOrDefault(type, Collections.<String, Object>emptyMap());
        Map<String, Object> merged = new HashMap<>(kept);
        merged.putAll(properties);
        if (NumberUtils.mapsEqual(kept, merged)) {
            return false;
        }
        byType.put(type, merged);
        return true;
    }

    // Starts the kind afresh, with no attributes.
    void record(AttributeType type) {
        byType.put(type, new HashMap<String, Object>());
    }

    Map<String, Object> getProperties(AttributeType type) {
        return getPropertiesFor(type::equals);
    }

    Map<String, Object> getAllProperties() {
        return getPropertiesFor(type -> true);
    }

    // The attributes of the chosen kinds in one map, a later kind's over an earlier one's.
    Map<String, Object> getPropertiesFor(PropertyFilter filter) {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<AttributeType, Map<String, Object>> entry : byType.entrySet()) {
            if (filter.accepts(entry.getKey())) {
                result.putAll(entry.getValue());
            }
        }
        return result;
    }

    Object getValue(AttributeType type, String name) {
        return getProperties(type).get(name);
    }
}
