/*
 * When run, it hands the tracker's schedule a DeferredMonitorTask built over this task, which
 * carries the monitor and tracker.
 */
package com.apptimize;

class MonitorScheduleTask extends ApptimizeTask {
    final ActivityMonitor monitor;
    final ActivityTracker scheduler;

    MonitorScheduleTask(ActivityMonitor monitor, ActivityTracker scheduler) {
        this.monitor = monitor;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        scheduler.schedule(new DeferredMonitorTask(this));
    }
}
