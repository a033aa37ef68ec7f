/*
 * Puts the settings string into the preferences under the key held at index 37 of
 * ApptimizeUtils.encodedStrings.
 */
package com.apptimize;

import android.content.SharedPreferences;

class SettingWriter implements PreferenceEditorAction {
    final String settings;

    SettingWriter(String settings) {
        this.settings = settings;
    }

    @Override
    public void modify(SharedPreferences prefs, SharedPreferences.Editor editor) {
        // This only edits; committing the editor is left to whoever calls modify.
        editor.putString(ApptimizeUtils.encodedStrings[37], settings);
    }
}
