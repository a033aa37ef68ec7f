/*
 * Task that passes a single refreshing flag to every experiment listener of the manager in turn,
 * following the listener collection's iteration order.
 */
package com.apptimize;

/**
 * Tells the experiment listeners whether the metadata is refreshing.
 */
class DispatchBooleanTask extends ApptimizeTask {
    final ExperimentManager manager;
    final boolean refreshing;

    DispatchBooleanTask(ExperimentManager manager, boolean refreshing) {
        this.manager = manager;
        this.refreshing = refreshing;
    }

    @Override
    public void run() {
        for (ExperimentListener listener : manager.experimentListeners) {
            listener.onRefreshing(refreshing);
        }
    }
}
