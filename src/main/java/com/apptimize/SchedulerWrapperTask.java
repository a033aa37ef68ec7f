/*
 * Reposts the captured task onto ActivityTracker.executor and runs it there. For the duration of
 * the run, tracker.runningThread is set to the executing thread, and TraceLogger's listener, when
 * present, is told of the start and the end.
 */
package com.apptimize;

class SchedulerWrapperTask extends ApptimizeTask {
    final ActivityTracker tracker;
    final ApptimizeTask runnable;

    SchedulerWrapperTask(ActivityTracker tracker, ApptimizeTask runnable) {
        this.tracker = tracker;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        TaskRunner.post(
                ActivityTracker.executor,
                new ApptimizeTask() {
                    @Override
                    public void run() {
                        synchronized (this) {
                            // The previous runningThread is saved and restored in finally, so
                            // nested or failing runs leave the field as it was before.
                            Thread old = tracker.runningThread;
                            tracker.runningThread = Thread.currentThread();
                            try {
                                // The listener is read separately before the start and before the
                                // end, so a listener set or cleared during the task may get only
                                // one of the two calls.
                                if (TraceLogger.listener != null) {
                                    TraceLogger.listener.onTaskStart(runnable);
                                }
                                runnable.run();
                            } finally {
                                if (TraceLogger.listener != null) {
                                    TraceLogger.listener.onTaskEnd();
                                }
                                tracker.runningThread = old;
                            }
                        }
                    }
                });
    }
}
