package com.apptimize;

/**
 * The SDK's trace: timing lines, and a hook told when each scheduled task runs.
 */
final class TraceLogger {
    private static final String TAG = TraceLogger.class.getSimpleName();

    static TaskListener listener;

    interface TaskListener {
        void onTaskStart(Runnable task);

        void onTaskEnd();
    }

    private TraceLogger() {
    }

    static void log(String message) {
        DebugLogger.logVerbose(TAG, message);
    }
}
