package com.apptimize;

import android.content.SharedPreferences;

/**
 * One change to the SDK's shared preferences, applied inside an edit.
 */
interface PreferenceEditorAction {
    void modify(SharedPreferences prefs, SharedPreferences.Editor editor);
}
