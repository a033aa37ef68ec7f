package com.apptimize;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The objects that the change pipeline follows, each with its record; one that goes is forgotten.
 */
class RecordTable {
    private final Map<Object, Record> records = new WeakHashMap<>();

    synchronized Record track(Object target) {
        Record record = records.get(target);
        if (record == null) {
            record = new Record();
            records.put(target, record);
        }
        return record;
    }

    synchronized Record lookup(Object target) {
        return records.get(target);
    }
}
