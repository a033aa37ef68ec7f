package com.apptimize;

/**
 * An action that the tracker runs when its scheduler says: once for the requests that come
 * before the run (see DelayedTaskScheduler).
 */
abstract class ScheduledAction {
    final DelayedTaskScheduler scheduler;

    ScheduledAction(ActivityTracker tracker) {
        scheduler = new DelayedTaskScheduler(SharedExecutors.scheduled, new RunnableForwardTask(tracker, new CallbackTask(this)));
    }

    abstract void perform();
}
