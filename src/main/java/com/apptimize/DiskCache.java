package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * ImageCache's image files on the device, named by the loader. The files that this run reads or
 * writes are kept; at each commit the others are deleted in the background. An image's data read
 * or written is held in memory until it is removed (once the cache holds it as a drawable, or
 * evicted): its file stays.
 */
class DiskCache {
    private static final String TAG = DiskCache.class.getSimpleName();
    final ImageCache cache;
    private final Set<URI> used = new HashSet<>();
    private final Map<URI, byte[]> held = new HashMap<>();

    DiskCache(ImageCache cache) {
        this.cache = cache;
    }

    private File fileFor(URI uri) {
        return new File(BitmapLoader.directoryFor(cache.bitmapLoader.context), cache.bitmapLoader.fileNameFor(uri));
    }

    // The image's data, or null if it is not on the device.
    synchronized byte[] get(URI uri) {
        if (held.containsKey(uri)) {
            return held.get(uri);
        }
        File file = fileFor(uri);
        if (!file.exists()) {
            return null;
        }
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            used.add(uri);
            held.put(uri, data);
            return data;
        } catch (IOException e) {
            DebugLogger.logWarningTagged(TAG, "Image file not read: " + uri, e);
            return null;
        }
    }

    synchronized void put(URI uri, byte[] data) {
        try {
            Files.write(fileFor(uri).toPath(), data);
            used.add(uri);
            held.put(uri, data);
        } catch (IOException e) {
            DebugLogger.logWarningTagged(TAG, "Image file not written: " + uri, e);
        }
    }

    synchronized void remove(URI uri) {
        held.remove(uri);
    }

    synchronized void commit() {
        ThreadPools.executor.execute(new StaleFileCleanupTask(cache.bitmapLoader, new HashSet<>(used)));
    }
}
