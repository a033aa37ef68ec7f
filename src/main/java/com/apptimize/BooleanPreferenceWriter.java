/*
 * A deferred preference edit that puts one fixed boolean under one fixed key into the editor
 * passed to modify; the preferences argument and the stored PreferenceStore are not read.
 */
package com.apptimize;

import android.content.SharedPreferences;

class BooleanPreferenceWriter implements PreferenceEditorAction {
    final String key;
    final boolean value;
    final PreferenceStore store;

    BooleanPreferenceWriter(PreferenceStore store, String key, boolean value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void modify(SharedPreferences p, SharedPreferences.Editor e) {
        e.putBoolean(this.key, this.value);
    }
}
