/*
 * Carries a listener and a test info until the task is run. run calls onEnrolledInTest directly,
 * without going through the manager, unlike NotifyEnrolledTask.
 */
package com.apptimize;

/**
 * Calls the app's enrollment listener for an enrollment.
 */
class NotifyEnrolledListenerTask extends ApptimizeTask {
    final ExperimentManager manager;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo testInfo;

    NotifyEnrolledListenerTask(ExperimentManager manager, Apptimize.OnTestEnrollmentChangedListener listener, ApptimizeTestInfo testInfo) {
        this.manager = manager;
        this.listener = listener;
        this.testInfo = testInfo;
    }

    @Override
    public void run() {
        listener.onEnrolledInTest(testInfo);
    }
}
