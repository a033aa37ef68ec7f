package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs tasks.
 */
class TaskRunner {
    // Runs the task on the main thread, after what is already queued there.
    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    // Runs the task on the executor.
    static void post(Executor executor, Runnable task) {
        executor.execute(task);
    }
}
