package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A Runnable for reading a boolean property from shared prefs.
 * @see ApptimizeTask
 */
class ReadBooleanPrefTask extends ApptimizeTask {

    final PreferenceStore store;
    final String key;
    final AtomicReference value;
    final Context appContext;
    final boolean defValue;

    ReadBooleanPrefTask(final PreferenceStore store, final AtomicReference value,
            final Context appContext, final String key, final boolean defValue) {
        this.store = store;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // temporarily allow disk reads on this thread
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            SharedPreferences prefs = store.openPreferences(appContext);
            value.set(prefs.getBoolean(key, defValue));
        } finally {
            // restore the previous thread policy
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
