/*
 * Writes a date into a preferences editor as its epoch milliseconds under the given key. Neither
 * the store nor the prefs are read. The editor is not committed here.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.Date;

class DatePreferenceWriter implements PreferenceEditorAction {
    final PreferenceStore store;
    final String key;
    final Date value;

    DatePreferenceWriter(PreferenceStore store, String key, Date value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void modify(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putLong(key, value.getTime());
    }
}
