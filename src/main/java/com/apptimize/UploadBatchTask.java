/*
 * Runnable wrapper that, when run, calls owner.processBatch with the captured URI and batch
 * number.
 */
package com.apptimize;

import java.net.URI;

class UploadBatchTask extends ApptimizeTask {
    final BitmapLoader owner;
    final URI uri;
    final int batchNumber;

    UploadBatchTask(BitmapLoader owner, URI uri, int batchNumber) {
        this.owner = owner;
        this.uri = uri;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        owner.processBatch(uri, batchNumber);
    }
}
