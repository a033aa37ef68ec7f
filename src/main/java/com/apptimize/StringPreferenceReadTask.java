/*
 * Reads one string preference and stores it in an AtomicReference, for the code that queued the
 * task to read afterwards.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class StringPreferenceReadTask extends Counter {

    final Context appContext;
    final String defValue;
    final String key;
    final AtomicReference value;
    final PreferenceStore store;


    StringPreferenceReadTask(PreferenceStore store, AtomicReference
            atomicReference, Context context, String key, String defValue) {
        this.store = store;
        value = atomicReference;
        appContext = context;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // The previous policy is saved here and restored in finally, so this thread's StrictMode
        // settings are the same after run, even when the read throws.
        StrictMode.ThreadPolicy previousThreadPolicy = StrictMode
                .allowThreadDiskWrites();
        try {
            // defValue, which may itself be null, is returned when the key is missing.
            value.set(store.openPreferences(appContext).getString(key, defValue));
        } finally {
            StrictMode.setThreadPolicy(previousThreadPolicy);
        }
    }

}
