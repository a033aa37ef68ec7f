package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the user's enrollment across starts, through the state persister.
 */
class EnrollmentStore {
    static final String TAG = EnrollmentStore.class.getSimpleName();

    EnrollmentData data = new EnrollmentData();
    private final StateFile persister;

    EnrollmentStore(StateFile persister) {
        this.persister = persister;
        persister.register(new JsonConfigTask(this));
    }

    // Keeps the tests that the snapshot enrolls the user in.
    synchronized void persist(MetadataSnapshot snapshot) {
        Set<Long> active = new HashSet<>();
        for (ImageVisitable variant : snapshot.getVariants(snapshot.getTestIds())) {
            active.add(variant.getTestId());
        }
        data.activeTestIds.clear();
        data.activeTestIds.addAll(active);
        persister.persist();
    }

    /**
     * Records that the test was reached; true when this is its first reach in this phase.
     */
    synchronized boolean recordReach(long testId, int phase) {
        Integer reachedPhase = data.reachPhases.get(testId);
        if (reachedPhase != null && reachedPhase == phase) {
            return false;
        }
        data.reachDates.put(testId, System.currentTimeMillis());
        data.reachPhases.put(testId, phase);
        persister.persist();
        return true;
    }

    synchronized Map<Long, Long> getReachDates() {
        return new HashMap<>(data.reachDates);
    }

    synchronized boolean isActive(long testId) {
        return data.activeTestIds.contains(testId);
    }
}
