package com.apptimize;

import android.os.HandlerThread;

/**
 * The SDK's one background thread with a looper, started on first use.
 */
class BackgroundLooper extends HandlerThread {
    private static BackgroundLooper instance;

    private BackgroundLooper() {
        super(BackgroundLooper.class.getSimpleName());
    }

    static synchronized BackgroundLooper getInstance() {
        if (instance == null) {
            instance = new BackgroundLooper();
            instance.start();
        }
        return instance;
    }
}
