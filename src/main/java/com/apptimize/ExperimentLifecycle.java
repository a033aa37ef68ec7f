package com.apptimize;

/**
 * A part whose state follows the app's lifecycle and goes out with each sync: each part
 * takes the calls it needs.
 */
interface ExperimentLifecycle {
    default void refresh() {
    }

    default void pause() {
    }

    default void upload() {
    }

    default long getTimestamp() {
        return 0;
    }

    default long getSnapshotVersion() {
        return getTimestamp();
    }

    default void onSyncStarted() {
    }

    default void onSyncCompleted() {
    }

    default void onSyncCancelled() {
    }
}
