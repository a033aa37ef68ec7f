package com.apptimize;

import java.util.EnumSet;

/**
 * The SDK's facade.
 */
public class Apptimize {
    public static final String TAG = Apptimize.class.getSimpleName();

    static int flag;
    static int flowFlag;
    static int branchFlag;
    static int flowState;

    public enum ApptimizeMetadataStateFlags {
        AVAILABLE, REFRESHING, UP_TO_DATE
    }

    public enum UnenrollmentReason {
        CUSTOMER_USER_ID_CHANGED
    }

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, boolean firstRun);
    }

    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    public interface MetadataStateChangedListener {
        void onMetadataStateChanged(EnumSet<ApptimizeMetadataStateFlags> flags);
    }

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
