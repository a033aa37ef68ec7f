/*
 * Carries the listener, the test info and the unenrollment reason. When run, it calls
 * onUnenrolledInTest directly, without the manager, unlike NotifyUnenrolledTask, which leaves the
 * call to the manager.
 */
package com.apptimize;

/**
 * Calls the app's enrollment listener for an unenrollment.
 */
class NotifyUnenrolledListenerTask extends ApptimizeTask {
    final ExperimentManager manager;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo testInfo;
    final Apptimize.UnenrollmentReason reason;

    NotifyUnenrolledListenerTask(ExperimentManager manager, Apptimize.OnTestEnrollmentChangedListener listener, ApptimizeTestInfo testInfo, Apptimize.UnenrollmentReason reason) {
        this.manager = manager;
        this.listener = listener;
        this.testInfo = testInfo;
        this.reason = reason;
    }

    @Override
    public void run() {
        listener.onUnenrolledInTest(testInfo, reason);
    }
}
