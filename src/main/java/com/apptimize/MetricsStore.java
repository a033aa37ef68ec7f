package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Sums the metric values and keeps the tests reached until an upload has carried them.
 */
class MetricsStore {
    private final SdkContext context;
    private final Map<String, Double> values = new HashMap<>();
    private final Set<Long> reachedTests = new HashSet<>();
    private String snapshotId;
    private long snapshotTime;
    private long lastUploadTime;
    private boolean closed;

    MetricsStore(SdkContext context) {
        this.context = context;
    }

    synchronized MetadataResponse getCurrentResponse() {
        return new MetadataResponse(context.getClock().now(), snapshotId, snapshotTime, values, reachedTests);
    }

    synchronized long getLastUploadTime() {
        return lastUploadTime;
    }

    synchronized void updateSnapshot(String snapshotId, long snapshotTime) {
        this.snapshotId = snapshotId;
        this.snapshotTime = snapshotTime;
    }

    synchronized void recordTestReached(long testId) {
        if (!closed) {
            reachedTests.add(testId);
        }
    }

    // A metric's value adds to its sum.
    synchronized void addValue(String name, double value) {
        if (!closed) {
            values.merge(name, value, Double::sum);
        }
    }

    // A change of a metric's value adds to it too.
    synchronized void recordValue(String name, double delta) {
        addValue(name, delta);
    }

    // What an upload carried is taken off; what came after it stays.
    synchronized void markUploaded(MetadataResponse results) {
        lastUploadTime = results.getTimestamp();
        for (Map.Entry<String, Double> entry : results.getValues().entrySet()) {
            values.merge(entry.getKey(), -entry.getValue(), Double::sum);
            if (values.get(entry.getKey()) == 0) {
                values.remove(entry.getKey());
            }
        }
        reachedTests.removeAll(results.getReachedTests());
    }

    synchronized void close() {
        closed = true;
    }
}
