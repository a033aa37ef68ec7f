package com.apptimize;

class SchedulerTask2 extends ApptimizeTask {
    final ActivityMonitor monitor;
    final ActivityTracker scheduler;

    SchedulerTask2(ActivityMonitor monitor, ActivityTracker scheduler) {
        this.monitor = monitor;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        scheduler.schedule(new DeferredMonitorTask(this));
    }
}
