package com.apptimize;

/**
 * A Runnable that posts a deferred start callback.
 * @see ApptimizeTask
 */
final class DeferredStartTask extends ApptimizeTask {

    final StartupScheduler this$0;

    DeferredStartTask(StartupScheduler outer) {
        this.this$0 = outer;
    }

    @Override
    public void run() {
        TaskRunner.post(new DeferredStartCallback(this));
    }

}
