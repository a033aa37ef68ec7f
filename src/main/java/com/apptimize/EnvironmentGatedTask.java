/*
 * Starts the scheduler's sync thread when run, but only while settings report the SDK enabled and
 * the thread field is not null; otherwise the task does nothing.
 */
package com.apptimize;

class EnvironmentGatedTask extends Counter {

    final SdkContext context;
    final SyncScheduler scheduler;

    EnvironmentGatedTask(SyncScheduler scheduler, SdkContext context) {
        this.scheduler = scheduler;
        this.context = context;
    }

    @Override
    public void run() {
        if (!context.getSettings().isEnabled())
            return;

        if (scheduler.syncThread != null) {
            scheduler.syncThread.start();
        }
    }

}
