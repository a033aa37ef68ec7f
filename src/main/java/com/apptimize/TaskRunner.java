package com.apptimize;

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
}
