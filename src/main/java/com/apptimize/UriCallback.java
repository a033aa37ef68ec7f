package com.apptimize;

/**
 * Told when an image that another process asked ImageCache for is loaded: nothing waits on it here.
 */
class UriCallback extends CompletionCallback {
    final ImageCache cache;

    UriCallback(ImageCache cache) {
        this.cache = cache;
    }

    @Override
    public void onComplete() {
        DebugLogger.logDebug(ImageCache.logTag, "Image loaded for another process");
    }

    @Override
    public void onError() {
        DebugLogger.logDebug(ImageCache.logTag, "Image not loaded for another process");
    }
}
