package com.apptimize;

/**
 * Tells the enrollment listener, from the main thread, that the user left a variant.
 */
class NotifyUnenrolledTask extends ApptimizeTask {
    final ExperimentManager manager;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ImageVisitable variant;
    final Apptimize.UnenrollmentReason reason;

    NotifyUnenrolledTask(ExperimentManager manager, Apptimize.OnTestEnrollmentChangedListener listener, ImageVisitable variant, Apptimize.UnenrollmentReason reason) {
        this.manager = manager;
        this.listener = listener;
        this.variant = variant;
        this.reason = reason;
    }

    @Override
    public void run() {
        manager.notifyUnenrolledListener(listener, variant, reason);
    }
}
