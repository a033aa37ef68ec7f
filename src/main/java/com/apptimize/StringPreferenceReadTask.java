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


    StringPreferenceReadTask(PreferenceStore outer, AtomicReference
            atomicReference, Context context, String s, String s1) {
        this.store = outer;
        value = atomicReference;
        appContext = context;
        key = s;
        defValue = s1;
    }

    @Override
    public void run() {
        StrictMode.ThreadPolicy previousThreadPolicy = StrictMode
                .allowThreadDiskWrites();
        try {
            value.set(store.openPreferences(appContext).getString(key, defValue));
        } finally {
            StrictMode.setThreadPolicy(previousThreadPolicy);
        }
    }

}
