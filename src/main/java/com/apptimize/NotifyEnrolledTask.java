package com.apptimize;

/**
 * Tells the enrollment listener, from the main thread, that the user entered a variant.
 */
class NotifyEnrolledTask extends ApptimizeTask {
    final ExperimentManager manager;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ImageVisitable variant;

    NotifyEnrolledTask(ExperimentManager manager, Apptimize.OnTestEnrollmentChangedListener listener, ImageVisitable variant) {
        this.manager = manager;
        this.listener = listener;
        this.variant = variant;
    }

    @Override
    public void run() {
        manager.notifyEnrolledListener(listener, variant);
    }
}
