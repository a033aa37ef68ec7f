/*
 * load queues an UploadBatchTask on the executor with the URI and batch number. processBatch,
 * given such a pair, looks first in the disk cache and falls back to a download unless the network
 * reports offline. A download that decodes is written to the disk cache, so a later load of the
 * same URI reads the file. Every failure ends with no callback.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

/**
 * Loads ImageCache's images from their URLs in the background through the disk cache: an image on
 * the device is read from its file, another is downloaded (unless the SDK is offline) and kept there.
 */
class BitmapLoader {
    private static final String TAG = BitmapLoader.class.getSimpleName();
    private final LoaderCallback callback;
    final Context context;
    private final ExecutorService executor;
    private final NetworkState network;
    private final DiskCache diskCache;

    BitmapLoader(LoaderCallback callback, Context context, ExecutorService executor, NetworkState network, DiskCache diskCache) {
        this.callback = callback;
        // Keeping only the application context means the loader holds no reference to an activity
        // passed in.
        this.context = context.getApplicationContext();
        this.executor = executor;
        this.network = network;
        this.diskCache = diskCache;
    }

    void load(URI uri, int batchNumber) {
        executor.execute(new UploadBatchTask(this, uri, batchNumber));
    }

    void processBatch(URI uri, int batchNumber) {
        Bitmap bitmap = loadImmediately(uri);
        // The network is tried only on a cache miss; offline, a miss simply ends here.
        if (bitmap == null && !network.isOffline()) {
            bitmap = download(uri);
        }
        if (bitmap != null) {
            callback.onLoaded(uri, bitmap, batchNumber);
        }
    }

    // The image from its file on the device, or null.
    Bitmap loadImmediately(URI uri) {
        byte[] data = diskCache.get(uri);
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private Bitmap download(URI uri) {
        try {
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            // The stream is closed and then the connection disconnected, whether decoding returns
            // or throws.
            try (InputStream in = connection.getInputStream()) {
                byte[] data = in.readAllBytes();
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Only bytes that decode to a bitmap are cached, so a response that is not an
                // image is neither stored nor returned.
                if (bitmap != null) {
                    diskCache.put(uri, data);
                }
                return bitmap;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            DebugLogger.logWarningTagged(TAG, "Image not downloaded: " + uri, e);
            return null;
        }
    }

    String fileNameFor(URI uri) {
        // This is a name-based UUID of the URI's UTF-8 text, so the same URI always maps to the
        // same file name.
        return UUID.nameUUIDFromBytes(uri.toString().getBytes(StandardCharsets.UTF_8)).toString();
    }

    static File directoryFor(Context context) {
        // mkdirs on every call creates the directory on first use and leaves an existing one as it
        // is.
        File directory = new File(context.getCacheDir(), "images");
        directory.mkdirs();
        return directory;
    }
}
