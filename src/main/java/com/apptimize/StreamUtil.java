package com.apptimize;

import java.util.Map;

class StreamUtil {
    // A hash of the map's entries that does not depend on their order.
    static long hash(Map<String, Object> map) {
        return map.hashCode();
    }
}
