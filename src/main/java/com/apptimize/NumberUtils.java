package com.apptimize;

import java.util.Map;

class NumberUtils {
    // Integral numbers compare exactly, any other pair by double value.
    static boolean numbersEqual(Number first, Number second) {
        if (isIntegral(first) && isIntegral(second)) {
            return first.longValue() == second.longValue();
        }
        return first.doubleValue() == second.doubleValue();
    }

    private static boolean isIntegral(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    // Maps are equal when they hold the same keys with equal values (numbers by value).
    static boolean mapsEqual(Map<String, Object> first, Map<String, Object> second) {
        if (first == null || second == null) {
            return first == second;
        }
        if (first.size() != second.size()) {
            return false;
        }
        for (Map.Entry<String, Object> entry : first.entrySet()) {
            if (!second.containsKey(entry.getKey()) || !Utils.valuesEqual(entry.getValue(), second.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }
}
