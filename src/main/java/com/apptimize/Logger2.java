package com.apptimize;

/**
 * The SDK's trace: timing lines, and a hook told when each scheduled task runs.
 */
final class Logger2 {
    private static final String TAG = Logger2.class.getSimpleName();

    static TaskListener listener;

    interface TaskListener {
        void onTaskStart(Runnable task);

        void onTaskEnd();
    }

    private Logger2() {
    }

    static void log(String message) {
        DebugLogger.logVerbose(TAG, message);
    }
}
