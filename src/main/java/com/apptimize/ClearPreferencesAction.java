/*
 * Clears every preference through the editor; neither the store nor the current preferences are
 * read.
 */
package com.apptimize;

import android.content.SharedPreferences;

class ClearPreferencesAction implements PreferenceEditorAction {
    final PreferenceStore store;

    ClearPreferencesAction(PreferenceStore store) {
        this.store = store;
    }

    @Override
    public void modify(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.clear();
    }
}
