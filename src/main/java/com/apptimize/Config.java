package com.apptimize;

import android.os.Looper;
import android.os.SystemClock;

/**
 * The SDK's run state in this process. The context hands it out as its settings, its state
 * and its session info.
 */
class Config {
    private static final String TAG = Config.class.getSimpleName();

    private final long startTime = System.currentTimeMillis();
    // False where this process hands its work on to the process that runs the SDK.
    volatile boolean enabled = true;
    // True where the app's other processes share this state (the service link sets it).
    volatile boolean shared;

    boolean isEnabled() {
        return enabled;
    }

    boolean isActive() {
        return shared;
    }

    // Hands the state over to the app's other processes: none while it is not shared.
    void sync() {
    }

    // The SDK's disk and network work stays off the main thread.
    void checkThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            DebugLogger.logWarningLocal(TAG, "SDK work on the main thread");
        }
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
