package com.apptimize;

import java.util.Collections;
import java.util.Map;

/**
 * Builds a record: the fields that every record carries, stamped by the manager and numbered
 * by the sender. It keeps the attributes that hold when it is made.
 */
public abstract class BaseBuilder<T extends BaseBuilder<T, S>, S extends EventRecord> {
    final Map<String, Object> attributes;
    String id;
    long sequence;
    long timestamp;
    long startTime;
    long parentTime;
    long uptime;

    public BaseBuilder(SdkContext sdkContext) {
        attributes = sdkContext.recorder == null ? Collections.<String, Object>emptyMap() : sdkContext.recorder.getAllProperties();
    }

    protected T self() {
        return (T) this;
    }

    public abstract S build();

    // The source whose events a batch may hold back (none: always sent).
    public EventPayload getFilter() {
        return null;
    }

    EntryType getType() {
        return EntryType.REGULAR;
    }

    Map<String, Object> getAttributes() {
        return attributes;
    }

    long getTimestamp() {
        return timestamp;
    }

    // A record is an instant: it ends when it is stamped.
    long getEndTime() {
        return timestamp;
    }

    void setId(String id) {
        this.id = id;
    }

    void setSequence(long sequence) {
        this.sequence = sequence;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    void setParentTime(long parentTime) {
        this.parentTime = parentTime;
    }

    void setUptime(long uptime) {
        this.uptime = uptime;
    }
}
