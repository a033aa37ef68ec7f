package com.apptimize;

import android.content.SharedPreferences;

class BooleanPreferenceWriter implements PreferenceEditorAction {
    final String key;
    final boolean value;
    final PreferenceStore store;

    BooleanPreferenceWriter(PreferenceStore preferenceStore, String str, boolean z) {
        this.store = preferenceStore;
        this.key = str;
        this.value = z;
    }

    @Override
    public void modify(SharedPreferences p, SharedPreferences.Editor e) {
        e.putBoolean(this.key, this.value);
    }
}
