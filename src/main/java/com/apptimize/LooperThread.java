/*
 * A HandlerThread named after AnalyticsSender, whose awaitLooper waits until the started thread's
 * looper exists.
 */
package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * The sender's own looper thread.
 */
class LooperThread extends HandlerThread {
    LooperThread(AnalyticsSender sender) {
        super(AnalyticsSender.class.getSimpleName());
    }

    Looper awaitLooper() {
        return getLooper();
    }
}
