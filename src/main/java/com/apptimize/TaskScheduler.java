/*
 * Delays a run of listeners by one minute on the main thread, and each schedule() starts the delay
 * again. runListeners reads only the list under DEFAULT. It copies that list under the lock and
 * runs it only while the SDK's settings report that the SDK is enabled.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the listeners added under a key a minute after each schedule(), on the main thread,
 * while the SDK is enabled; cancel() calls that run off.
 */
class TaskScheduler {
    static final int DEFAULT = 0;
    /**
     * 60000 ms, that is one minute.
     */
    static final long DELAY = 60000;

    private final SdkContext settings;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, List<Runnable>> listeners = new HashMap<>();
    private final Runnable tick = this::runListeners;

    TaskScheduler(EventRecorder recorder, StorageProvider storageProvider, SdkContext settings) {
        this.settings = settings;
    }

    synchronized void addListener(int key, Runnable listener) {
        // The first listener for a key creates that key's list.
        if (!listeners.containsKey(key)) {
            listeners.put(key, new ArrayList<Runnable>());
        }
        listeners.get(key).add(listener);
    }

    void schedule() {
        handler.removeCallbacks(tick);
        // Removing first keeps at most one tick queued: a schedule at 0 s and another at 40 s give
        // one run at 100 s.
        handler.postDelayed(tick, DELAY);
    }

    void cancel() {
        handler.removeCallbacks(tick);
    }

    private void runListeners() {
        List<Runnable> due;
        synchronized (this) {
            // The list is copied under the lock, so listeners added while these run are not seen
            // until the next tick.
            due = new ArrayList<>(listeners.get(DEFAULT));
        }
        // The setting is checked when the tick fires, not when it was scheduled.
        if (settings.getSettings().isEnabled()) {
            for (Runnable listener : due) {
                listener.run();
            }
        }
    }
}
