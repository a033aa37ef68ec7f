package com.apptimize;

/**
 * Ends a downloaded response's processing once its metadata is kept, and tells the
 * fetcher's listener that there is new metadata.
 */
class MetadataSaveCallback {
    final ResponseProcessTask task;

    MetadataSaveCallback(ResponseProcessTask task) {
        this.task = task;
    }

    void onSaved() {
        task.fetcher.completeUpload(true);
        task.fetcher.onMetadataChanged();
    }
}
