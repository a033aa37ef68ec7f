package com.apptimize;

/**
 * A Runnable that posts a deferred start callback.
 * @see ApptimizeTask
 */
final class DeferredStartTask extends ApptimizeTask {

    final StartupScheduler scheduler;

    DeferredStartTask(StartupScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        TaskRunner.post(new DeferredStartCallback(this));
    }

}
