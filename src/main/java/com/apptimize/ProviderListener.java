package com.apptimize;

/**
 * Refreshes the experiments, off the caller's thread, when a data set changes.
 */
class ProviderListener {
    final ExperimentManager manager;

    ProviderListener(ExperimentManager manager) {
        this.manager = manager;
    }

    void onDataSetsChanged() {
        ThreadPools.executor.submit(manager::refresh);
    }
}
