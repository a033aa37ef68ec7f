/*
 * Carries the listener, the variant and the first-run flag until the task runs.
 */
package com.apptimize;

/**
 * Calls the app's experiment-run listener.
 */
class NotifyExperimentRunTask extends ApptimizeTask {
    final ExperimentManager manager;
    final Apptimize.OnExperimentRunListener listener;
    final ImageVisitable variant;
    final boolean firstRun;

    NotifyExperimentRunTask(ExperimentManager manager, Apptimize.OnExperimentRunListener listener, ImageVisitable variant, boolean firstRun) {
        this.manager = manager;
        this.listener = listener;
        this.variant = variant;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        // The test and variant names are read from the variant when the task runs, not when it is
        // built.
        listener.onExperimentRun(variant.getTestName(), variant.getVariantName(), firstRun);
    }
}
