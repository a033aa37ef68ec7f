/*
 * Applies one edit to a preference file. run opens the preferences and lets the editor action
 * change them through a fresh editor, reading current values from the same preferences. It then
 * commits the changes synchronously.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

class PreferenceWriteTask extends Counter {

    final Context appContext;
    final PreferenceEditorAction modifier;
    final PreferenceStore store;

    PreferenceWriteTask(PreferenceStore store, Context
            context, PreferenceEditorAction collection) {
        this.store = store;
        appContext = context;
        modifier = collection;
    }

    @Override
    public void run() {
        final SharedPreferences sharedPreferences = store.openPreferences(appContext);
        // Disk writes are allowed only around the edit and commit, and the finally block restores
        // the earlier policy. Opening the preferences happens before this, under the caller's
        // policy.
        StrictMode.ThreadPolicy previousThreadPolicy = StrictMode
                .allowThreadDiskWrites();
        try {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            modifier.modify(sharedPreferences, editor);
            // commit writes before returning, unlike apply.
            editor.commit();
        } finally {
            StrictMode.setThreadPolicy(previousThreadPolicy);
        }
    }
}
