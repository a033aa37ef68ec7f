/*
 * Bundles both run listeners, the test id and the first-run flag. When run, it passes them
 * unchanged to the manager's dispatchRunEvent, which makes any calls to the listeners.
 */
package com.apptimize;

/**
 * Tells the run listeners, from the main thread, that a test was reached.
 */
class NotifyRunListenersTask extends ApptimizeTask {
    final ExperimentManager manager;
    final Apptimize.OnExperimentRunListener experimentRunListener;
    final Apptimize.OnTestRunListener testRunListener;
    /**
     * A boxed Long, passed as it is to dispatchRunEvent.
     */
    final Long testId;
    final boolean firstRun;

    NotifyRunListenersTask(ExperimentManager manager, Apptimize.OnExperimentRunListener experimentRunListener, Apptimize.OnTestRunListener testRunListener, Long testId, boolean firstRun) {
        this.manager = manager;
        this.experimentRunListener = experimentRunListener;
        this.testRunListener = testRunListener;
        this.testId = testId;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        manager.dispatchRunEvent(experimentRunListener, testRunListener, testId, firstRun);
    }
}
