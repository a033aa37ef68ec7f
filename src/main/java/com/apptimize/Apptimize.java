package com.apptimize;

/**
 * The SDK's facade.
 */
public class Apptimize {
    public static final String TAG = Apptimize.class.getSimpleName();

    static int flag;
    static int flowFlag;

    /**
     * Receives the SDK's log lines.
     */
    public interface LogMonitor {
        void log(ApptimizeOptions.LogLevel level, String tag, String message, Throwable throwable);
    }

    static void logMessage(String message) {
        DebugLogger.logInfoTagged(TAG, message);
    }

    // The device was chosen for remote logging: log everything.
    static void onLoggingEnabled() {
        DebugLogger.setLevel(ApptimizeOptions.LogLevel.VERBOSE);
    }
}
