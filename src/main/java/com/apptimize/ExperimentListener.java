package com.apptimize;

/**
 * Told when the experiments change: refreshing, and updated.
 */
interface ExperimentListener {
    void onRefreshing(boolean refreshing);

    void onExperimentsUpdated();
}
