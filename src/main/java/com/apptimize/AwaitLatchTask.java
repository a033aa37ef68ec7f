package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A Runnable that waits up to one second on a latch and then clears it from the sender.
 * @see ApptimizeTask
 */
class AwaitLatchTask extends ApptimizeTask {

    final AnalyticsSender sender;
    final CountDownLatch latch;

    AwaitLatchTask(final AnalyticsSender sender, final CountDownLatch latch) {
        this.sender = sender;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            AnalyticsSender.runEnsureHandler(sender);
            latch.await(1L, TimeUnit.SECONDS);
            AnalyticsSender.getFlushLatch(sender).compareAndSet(latch, null);
        } catch (InterruptedException ign) {
            Thread.currentThread().interrupt();
        }
    }
}
