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

    LongPreferenceReadTask(PreferenceStore outer, AtomicReference
            reference, Context context, String s, long l) {
        this.store = outer;
        value = reference;
        appContext = context;
        key = s;
        defValue = l;
    }

    @Override
    public void run() {
        StrictMode.ThreadPolicy previousThreadPolicy = StrictMode
                .allowThreadDiskReads();
        try {
            value.set(store.openPreferences(appContext).getLong(key, defValue));
        } finally {
            StrictMode.setThreadPolicy(previousThreadPolicy);
        }
    }

}
