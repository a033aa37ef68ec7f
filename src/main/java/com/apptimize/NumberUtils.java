package com.apptimize;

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
}
