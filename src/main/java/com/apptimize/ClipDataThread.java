/*
 * Posts a runnable to the main thread and blocks this thread until it has finished, so the thread
 * ending marks the runnable ending.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Hands a runnable to the main thread and ends when it has run.
 */
class ClipDataThread extends Thread {
    final Runnable target;

    ClipDataThread(Runnable target, String name) {
        super(name);
        this.target = target;
    }

    @Override
    public void run() {
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                target.run();
            } finally {
                // Counting down in finally releases the waiting thread even if the runnable
                // throws.
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and restores the flag for the thread's owner.
            Thread.currentThread().interrupt();
        }
    }
}
