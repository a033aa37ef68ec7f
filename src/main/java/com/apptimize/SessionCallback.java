package com.apptimize;

/**
 * Told by the metadata updater when it has applied new metadata to the session.
 */
class SessionCallback {
    final ExperimentManager manager;

    SessionCallback(ExperimentManager manager) {
        this.manager = manager;
    }

    void onMetadataApplied(MetadataSnapshot oldSnapshot, MetadataSnapshot newSnapshot, boolean firstSession,
                           MetadataResponse results) {
        manager.swapMetadata(oldSnapshot, newSnapshot);
        manager.updateMetadataState(firstSession, results);
    }
}
