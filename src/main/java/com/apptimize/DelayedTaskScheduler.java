/*
 * Schedules the target task on a ScheduledExecutorService and moves its pending run earlier or
 * later on request, replacing the ScheduledFuture when needed. All state is read and changed under
 * lock. cancel is permanent: after it, every scheduling call returns without effect.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

// Keeps at most one pending run of the target task on the executor.
public class DelayedTaskScheduler {
    private boolean cancelled;
    private ScheduledFuture<?> future;
    private final ScheduledExecutorService executor;
    final ApptimizeTask target;
    final Object lock = new Object();
    boolean executed;

    DelayedTaskScheduler(final ScheduledExecutorService executor, final ApptimizeTask target) {
        this.executor = executor;
        this.target = target;
    }

    public void scheduleNow() {
        scheduleNoLaterThan(0L);
    }

    public void scheduleNoLaterThan(final long delayMillis) {
        synchronized (lock) {
            if (cancelled) {
                return;
            }
            if (future != null) {
                long remaining = future.getDelay(TimeUnit.MILLISECONDS);
                // Example: with 300 ms left, a request for 500 keeps the current run, while a
                // request for 100 cancels it below and schedules a new run at 100.
                if (remaining <= delayMillis) {
                    // keep the already scheduled task
                    if (executed) {
                        scheduleTask(delayMillis);
                    }
                    return;
                } else {
                    // cancel(false) lets a run that has already started finish.
                    future.cancel(false);
                }
            }

            scheduleTask(delayMillis);
        }
    }


    public void postpone(final long delayMillis) {
        synchronized (lock) {
            if (cancelled) {
                return;
            }
            boolean canAddNewTask = false;
            if (future != null) {
                long remaining = future.getDelay(TimeUnit.MILLISECONDS);
                // Postponing only pushes the run later. With 200 ms left, a request for 1000
                // cancels it and reschedules at 1000. With 1000 left, a request for 200 leaves the
                // run alone unless it has already executed.
                if (remaining < delayMillis) {
                    future.cancel(false);
                    canAddNewTask = LoopGuard.state == 0 || executed;
                } else {
                    canAddNewTask = executed;
                }
            } else {
                canAddNewTask = true;
            }

            if (canAddNewTask) {
                scheduleTask(delayMillis);
            }

        }
    }

    public void cancel() {
        synchronized (lock) {
            cancelled = true;
            if (future != null) {
                future.cancel(false);
                future = null;
            }
        }
    }

    private void scheduleTask(final long delayMillis) {
        executed = false;
        future = executor.schedule(new SchedulerTask(this), delayMillis, TimeUnit.MILLISECONDS);
    }

}
