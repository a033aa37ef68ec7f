/*
 * Keeps a static map from a name to the distinct variables declared under it; every method that
 * touches the map locks the class, and getAll hands out copies.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The variables that the app has declared, by name; the live editor is sent them.
 */
class VariableRegistry {
    private static final Map<String, List<ApptimizeVar>> variables = new HashMap<>();

    static synchronized void register(ApptimizeVar variable) {
        // Several variables may share one name; the first one registered creates the list.
        List<ApptimizeVar> named = variables.computeIfAbsent(variable.getName(), n -> new ArrayList<>());
        // contains uses equals, so registering the same variable again adds nothing.
        if (!named.contains(variable)) {
            named.add(variable);
        }
    }

    static synchronized Map<String, List<ApptimizeVar>> getAll() {
        // Each list is copied too, so later registrations never change a map already returned.
        Map<String, List<ApptimizeVar>> copy = new HashMap<>();
        for (Map.Entry<String, List<ApptimizeVar>> entry : variables.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return copy;
    }

    static String getName(ApptimizeVar variable) {
        return variable.getName();
    }

    static Object getValue(ApptimizeVar variable) {
        return variable.value();
    }
}
