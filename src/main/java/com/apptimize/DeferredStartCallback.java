package com.apptimize;

/**
 * Runs the deferred start, on the main thread.
 */
class DeferredStartCallback extends ApptimizeTask {
    final DeferredStartTask task;

    DeferredStartCallback(DeferredStartTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.scheduler.start();
    }
}
