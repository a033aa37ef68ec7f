/*
 * Editor action that writes one string value under a fixed key. modify only stages the put on the
 * given editor and does not commit or apply it.
 */
package com.apptimize;

import android.content.SharedPreferences;

class PreferenceStringWriter implements PreferenceEditorAction {

    final PreferenceStore store;
    final String key;
    final String val;

    PreferenceStringWriter(final PreferenceStore store, final String key, final String val) {
        this.store = store;
        this.key = key;
        this.val = val;
    }

    @Override
    public void modify(final SharedPreferences prefs, final SharedPreferences.Editor editor) {
        editor.putString(key, val);
    }
}
