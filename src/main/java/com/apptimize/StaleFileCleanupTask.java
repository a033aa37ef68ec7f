/*
 * Deletes each file in the loader's directory whose name matches none of the names that
 * fileNameFor derives from the needed URIs.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

class StaleFileCleanupTask extends ApptimizeTask {
    final BitmapLoader owner;
    final Set<URI> neededUris;

    StaleFileCleanupTask(BitmapLoader owner, Set<URI> neededUris) {
        this.owner = owner;
        this.neededUris = neededUris;
    }

    @Override
    public void run() {
        // get list of needed items
        Set<String> neededNames = new HashSet<String>();
        for (URI uri : neededUris) {
            neededNames.add(owner.fileNameFor(uri));
        }

        // Disk writes are allowed through StrictMode for the deletes, and the prior policy is
        // restored in finally even if listing or deleting throws.
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();

        try {
            // delete stale items
            for (File f : BitmapLoader.directoryFor(owner.context).listFiles()) {
                if (!neededNames.contains(f.getName())) {
                    f.delete();
                }
            }
        } finally {
            StrictMode.setThreadPolicy(old);
        }
    }
}
