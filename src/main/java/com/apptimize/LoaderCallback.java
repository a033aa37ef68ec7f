package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * Hands ImageCache the images that its loader loaded for a request.
 */
class LoaderCallback {
    final ImageCache cache;

    LoaderCallback(ImageCache cache) {
        this.cache = cache;
    }

    void onLoaded(URI uri, Bitmap bitmap, int requestNum) {
        ImageCache.deliverLoadedBitmap(cache, uri, bitmap, requestNum);
    }
}
