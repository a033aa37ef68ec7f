package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.Date;

/**
 * The SDK's small state files: primary ones in the cache directory, fallback ones in the files directory.
 */
class CacheFiles {
    static File getCacheDir(Context context) {
        return context.getCacheDir();
    }

    static File getCacheFile(Context context, String name) {
        return new File(getCacheDir(context), name);
    }

    static CacheEntry getCacheFile(Context context, SdkContext owner, String name) {
        return read(getCacheFile(context, name));
    }

    static CacheEntry getFallbackCacheFile(Context context, SdkContext owner, String name) {
        return read(new File(context.getFilesDir(), name));
    }

    // Null when the file is missing or unreadable.
    private static CacheEntry read(File file) {
        if (!file.isFile()) {
            return null;
        }
        String value = Utils.readFileContents(file);
        return value == null ? null : new CacheEntry(new Date(file.lastModified()), value);
    }
}
