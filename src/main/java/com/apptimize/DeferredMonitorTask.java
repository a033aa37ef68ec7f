package com.apptimize;

/**
 * The editor screen's turn on the tracker: it takes the current activity, once there is one.
 */
class DeferredMonitorTask extends ApptimizeTask {
    final MonitorScheduleTask outer;

    DeferredMonitorTask(MonitorScheduleTask outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.scheduler.enqueue(new ActivityForwarder(outer.monitor));
    }
}
