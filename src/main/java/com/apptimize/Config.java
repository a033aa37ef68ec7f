package com.apptimize;

import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's run state in this process. The context hands it out as its settings, its state
 * and its session info.
 */
class Config {
    private static final String TAG = Config.class.getSimpleName();

    // Whether the diagnostics file is written.
    static boolean diagnosticLogging = false;
    // The rollout state that the build sets; UNSET leaves it to the installation.
    static RolloutState rolloutState = RolloutState.UNSET;

    private final long startTime = System.currentTimeMillis();
    // False where this process hands its work on to the process that runs the SDK.
    volatile boolean enabled = true;
    // True where the app's other processes share this state (the service link sets it).
    volatile boolean shared;
    // This process's relays, each under its name: the store that the service link reads.
    final Map<String, RemoteLogger> relays = new HashMap<>();
    // The service link to the app's other processes (the setup sets it).
    volatile AbstractServiceClient processes;

    boolean isEnabled() {
        return enabled;
    }

    // Whether this is the process that runs the SDK.
    boolean isMainProcess() {
        return enabled;
    }

    boolean isActive() {
        return shared;
    }

    // Hands the relays' kept calls over to the app's other processes: none while it is not shared.
    void sync() {
        if (shared) {
            for (RemoteLogger relay : relays.values()) {
                relay.flush(processes);
            }
        }
    }

    // The SDK's disk and network work stays off the main thread.
    void checkThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            DebugLogger.logWarningLocal(TAG, "SDK work on the main thread");
        }
    }

    // This session of the SDK, as the diagnostics file names it.
    int getSessionId() {
        return Long.hashCode(startTime);
    }

    // When this session of the SDK started (wall clock).
    long getStartTime() {
        return startTime;
    }

    // The device's time since boot, deep sleep included.
    long getParentTime() {
        return SystemClock.elapsedRealtime();
    }

    // The device's time since boot, deep sleep left out.
    long getUptime() {
        return SystemClock.uptimeMillis();
    }
}
