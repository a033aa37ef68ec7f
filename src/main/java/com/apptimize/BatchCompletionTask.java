/*
 * Fires and then discards the completion callbacks that imageCache.callbacksById holds under this
 * batch number.
 */
package com.apptimize;

import java.util.List;

class BatchCompletionTask extends ApptimizeTask {
    final ImageCache imageCache;
    final int batchNumber;

    BatchCompletionTask(ImageCache imageCache, int batchNumber) {
        this.imageCache = imageCache;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        // Removing rather than reading makes each batch's callbacks fire at most once; a second
        // run or an unknown batch gets null and does nothing.
        List<CompletionCallback> callbacks = imageCache.callbacksById.remove(batchNumber);
        if (callbacks != null) {
            for (CompletionCallback callback : callbacks) {
                callback.onComplete();
            }
        }
    }
}
