package com.apptimize;

/**
 * A scheduled run of DelayedTaskScheduler's task: marks the run as started, then runs the task.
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
