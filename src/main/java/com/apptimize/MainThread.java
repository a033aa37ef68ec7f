package com.apptimize;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread: at once when called there, otherwise posted.
 */
class MainThread {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    static void execute(Runnable task) {
        if (ApptimizeUtils.isMainThread()) {
            task.run();
        } else {
            handler.post(task);
        }
    }
}
