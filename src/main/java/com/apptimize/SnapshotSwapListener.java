package com.apptimize;

/**
 * Tells the enrollment listener about the variants that a new snapshot enrolls the user in.
 */
class SnapshotSwapListener {
    final ExperimentManager manager;

    SnapshotSwapListener(ExperimentManager manager) {
        this.manager = manager;
    }

    void onEnrolled(ImageVisitable variant) {
        manager.notifyEnrolled(variant);
    }
}
