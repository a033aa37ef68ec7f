package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Runs the view mirror's work on the main thread, where the views live. (The activity
 * lifecycle's issue completes it.)
 */
class ActivityTracker {
    private final Handler handler = new Handler(Looper.getMainLooper());

    void post(Runnable task) {
        handler.post(task);
    }

    // Runs the task with the view: once it is attached to a window.
    void postToView(View view, Runnable task) {
        view.post(task);
    }

    void beforeSerialize() {
        checkMainThread();
    }

    void beforeApply() {
        checkMainThread();
    }

    private static void checkMainThread() {
        if (!ApptimizeUtils.isMainThread()) {
            throw new IllegalStateException("Views are read and changed on the main thread only");
        }
    }
}
