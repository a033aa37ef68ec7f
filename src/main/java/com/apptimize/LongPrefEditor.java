/*
 * Puts the stored long under the stored key into the editor it is given; the store and the current
 * preferences are kept or passed in but not read here.
 */
package com.apptimize;

import android.content.SharedPreferences;

class LongPrefEditor implements PreferenceEditorAction {
    final PreferenceStore store;
    final String key;
    final long value;

    LongPrefEditor(PreferenceStore store, String key, long value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void modify(SharedPreferences sharedPrefs, SharedPreferences.Editor editor) {
        editor.putLong(key, value);
    }
}
