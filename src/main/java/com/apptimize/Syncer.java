package com.apptimize;

/**
 * The upload that the live editor asks for: the experiment manager's pending data.
 */
class Syncer {
    private final ExperimentManager experiments;

    Syncer(ExperimentManager experiments) {
        this.experiments = experiments;
    }

    void sync() {
        experiments.uploadPendingData();
    }
}
