package com.apptimize;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs the tasks posted to it one at a time, in order, on the executor's threads. A task
 * that throws is logged and the next one runs.
 */
class TaskQueue {
    private static final String TAG = TaskQueue.class.getSimpleName();

    private final Executor executor;
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private boolean running;

    TaskQueue(Executor executor) {
        this.executor = executor;
    }

    synchronized void post(Runnable task) {
        tasks.add(task);
        if (!running) {
            running = true;
            executor.execute(this::drain);
        }
    }

    private void drain() {
        while (true) {
            Runnable task;
            synchronized (this) {
                task = tasks.poll();
                if (task == null) {
                    running = false;
                    return;
                }
            }
            try {
                task.run();
            } catch (RuntimeException e) {
                DebugLogger.logException(TAG, "A queued task failed", e);
            }
        }
    }
}
