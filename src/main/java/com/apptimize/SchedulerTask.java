package com.apptimize;

/**
 * A run of the scheduler's task: from its start, requests call for another run.
 */
class SchedulerTask extends ApptimizeTask {
    final DelayedTaskScheduler scheduler;

    SchedulerTask(DelayedTaskScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        synchronized (scheduler.lock) {
            scheduler.executed = true;
        }
        scheduler.target.run();
    }
}
