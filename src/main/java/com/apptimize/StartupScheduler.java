package com.apptimize;

import android.app.Activity;

/**
 * Catches up with the activity that set the SDK up: its creation and resume came before the
 * callbacks were registered, so they are told to the callbacks once the main thread has
 * finished what it was doing.
 */
class StartupScheduler {
    private final ActivityMonitor monitor;
    private final LifecycleCallbacksWrapper callbacks;
    private final Activity activity;

    StartupScheduler(ActivityMonitor monitor, LifecycleCallbacksWrapper callbacks, Activity activity) {
        this.monitor = monitor;
        this.callbacks = callbacks;
        this.activity = activity;
    }

    void schedule() {
        new DeferredStartTask(this).run();
    }

    void start() {
        new ActivityLifecycleTask(monitor, callbacks, activity).run();
    }
}
