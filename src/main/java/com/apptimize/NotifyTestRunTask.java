/*
 * Carries a listener, a test info and the first-run flag. When run, it calls onTestRun directly
 * with them, and the manager plays no part in the call.
 */
package com.apptimize;

/**
 * Calls the app's test-run listener.
 */
class NotifyTestRunTask extends ApptimizeTask {
    final ExperimentManager manager;
    final Apptimize.OnTestRunListener listener;
    final ApptimizeTestInfo testInfo;
    final boolean firstRun;

    NotifyTestRunTask(ExperimentManager manager, Apptimize.OnTestRunListener listener, ApptimizeTestInfo testInfo, boolean firstRun) {
        this.manager = manager;
        this.listener = listener;
        this.testInfo = testInfo;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        listener.onTestRun(testInfo, firstRun);
    }
}
