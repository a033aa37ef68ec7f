package com.apptimize;

/**
 * The editor screen's turn on the tracker: it takes the current activity, once there is one.
 */
class DeferredMonitorTask extends ApptimizeTask {
    final MonitorScheduleTask scheduleTask;

    DeferredMonitorTask(MonitorScheduleTask scheduleTask) {
        this.scheduleTask = scheduleTask;
    }

    @Override
    public void run() {
        scheduleTask.scheduler.enqueue(new ActivityForwarder(scheduleTask.monitor));
    }
}
