package com.apptimize;

/**
 * Ends a metadata refresh of the experiment manager; when the refresh that activation started
 * finds no metadata, the processed listeners are told anyway.
 */
class RefreshCallback extends CompletionCallback {
    final ExperimentManager manager;
    final boolean skipRefresh;

    RefreshCallback(ExperimentManager manager, boolean skipRefresh) {
        this.manager = manager;
        this.skipRefresh = skipRefresh;
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onError() {
        if (skipRefresh) {
            manager.notifyProcessed();
        }
    }
}
