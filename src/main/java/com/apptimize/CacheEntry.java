package com.apptimize;

import java.util.Date;

/**
 * A cache file's content and the time it was written.
 */
class CacheEntry {
    private final Date timestamp;
    private final String value;

    CacheEntry(Date timestamp, String value) {
        this.timestamp = timestamp;
        this.value = value;
    }

    Date getTimestamp() {
        return timestamp;
    }

    String getValue() {
        return value;
    }
}
