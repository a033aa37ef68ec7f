/*
 * Runnable wrapper that, when run, passes the captured task to tracker.dispatch instead of running
 * it directly.
 */
package com.apptimize;

class RunnableForwardTask extends ApptimizeTask {
    final ApptimizeTask runnable;
    final ActivityTracker tracker;

    RunnableForwardTask(ActivityTracker tracker, ApptimizeTask runnable) {
        this.tracker = tracker;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        tracker.dispatch(runnable);
    }
}
