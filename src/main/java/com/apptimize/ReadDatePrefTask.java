package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A Runnable for reading a Date property.
 * @see ApptimizeTask
 */
class ReadDatePrefTask extends ApptimizeTask {

    final PreferenceStore store;
    final Context appContext;
    final String key;
    final AtomicReference value;
    final Date defValue;

    ReadDatePrefTask(final PreferenceStore store, final Context appContext,
                            final String key, final AtomicReference value, final Date defValue) {
        this.store = store;
        this.appContext = appContext;
        this.key = key;
        this.value = value;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // temporarily allow disk access on this thread
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // getLong returns a long and we use 0 to indicate that nothing was retrieved
            SharedPreferences prefs = store.openPreferences(appContext);
            long time = prefs.getLong(key, 0);
            if (time != 0) {
                value.set(new Date(time));
                if (Apptimize.flag == 0) {
                    return;
                }
            }
            value.set(defValue);
        } finally {
            // restore the previous thread policy
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
