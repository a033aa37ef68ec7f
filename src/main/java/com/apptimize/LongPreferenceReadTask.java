/*
 * Reads one long preference and publishes it through an AtomicReference, so the code that queued
 * the task can pick up the value afterwards.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class LongPreferenceReadTask extends Counter {

    final Context appContext;
    final long defValue;
    final String key;
    final AtomicReference value;
    final PreferenceStore store;

    LongPreferenceReadTask(PreferenceStore store, AtomicReference
            reference, Context context, String key, long defValue) {
        this.store = store;
        value = reference;
        appContext = context;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // Disk reads are allowed on this thread only around the read. The finally block restores
        // the earlier StrictMode policy even when the read throws.
        StrictMode.ThreadPolicy previousThreadPolicy = StrictMode
                .allowThreadDiskReads();
        try {
            // defValue is stored when the key is absent; a stored value of another type makes
            // getLong throw ClassCastException.
            value.set(store.openPreferences(appContext).getLong(key, defValue));
        } finally {
            StrictMode.setThreadPolicy(previousThreadPolicy);
        }
    }

}
