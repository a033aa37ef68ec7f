/*
 * Counts the shared latch down once while holding the monitor that AnalyticsSender.getSelf returns
 * for the sender, so the decrement cannot interleave with other code synchronized on that same
 * object.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

/**
 * A Runnable to decrement latch count.
 * @see ApptimizeTask
 */
class CountDownTask extends ApptimizeTask {

    final AnalyticsSender sender;
    final CountDownLatch latch;

    CountDownTask(final AnalyticsSender sender, final CountDownLatch latch) {
        this.sender = sender;
        this.latch = latch;
    }

    @Override
    public void run() {
        synchronized (AnalyticsSender.getSelf(sender)) {
            latch.countDown();
        }
    }
}
