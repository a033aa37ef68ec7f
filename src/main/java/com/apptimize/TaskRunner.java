package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs tasks.
 */
class TaskRunner {
    // Runs the task on the caller's thread, which reads its result right after; what it throws is logged.
    static void execute(Runnable task) {
        execute(Apptimize.TAG, task);
    }

    static void runSync(Runnable task) {
        execute(Apptimize.TAG, task);
    }

    // Runs the task on the caller's thread; what it throws is logged under the caller's tag.
    static void execute(String tag, Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            DebugLogger.logErrorTagged(tag, "Task failed", t);
        }
    }

    // Runs the task on the main thread, after what is already queued there.
    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    // Runs the task on the executor.
    static void post(Executor executor, Runnable task) {
        executor.execute(task);
    }
}
