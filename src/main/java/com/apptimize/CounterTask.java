package com.apptimize;

/**
 * Runs a task posted to another thread, logging what it throws.
 */
class CounterTask implements Runnable {
    private final ApptimizeTask task;

    CounterTask(ApptimizeTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (Throwable t) {
            DebugLogger.logError(Apptimize.TAG, "Task failed: " + task, t);
        }
    }
}
