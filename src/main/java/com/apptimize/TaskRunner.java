package com.apptimize;

/**
 * Runs tasks.
 */
class TaskRunner {
    // Runs the task on the caller's thread; what it throws is logged under the caller's tag.
    static void execute(String tag, Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            DebugLogger.logErrorTagged(tag, "Task failed", t);
        }
    }
}
