package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * The enrollments that the data sinks have been told of, by key.
 */
class EnrollmentCache {
    final ExperimentManager manager;
    private final Set<String> keys = new HashSet<>();

    EnrollmentCache(ExperimentManager manager) {
        this.manager = manager;
    }

    synchronized void initialize() {
        keys.clear();
    }

    // One key for a test's variant in a cycle, sent to the sinks or not.
    static String keyFor(ApptimizeTestInfo testInfo, Boolean sent) {
        return testInfo.getTestId() + ":" + testInfo.getEnrolledVariantId() + ":" + testInfo.getCycle() + ":" + sent;
    }

    synchronized void update(Set<String> latest) {
        keys.addAll(latest);
    }

}
