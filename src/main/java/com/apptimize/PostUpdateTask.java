package com.apptimize;

/**
 * Tells the experiment listeners that the experiments were updated.
 */
class PostUpdateTask extends ApptimizeTask {
    final ExperimentManager manager;

    PostUpdateTask(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        for (ExperimentListener listener : manager.experimentListeners) {
            listener.onExperimentsUpdated();
        }
    }
}
