package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the stored value, creating and storing a new random one when there is none.
 */
class ValueCapture implements PreferenceEditorAction {
    final AtomicReference<String> result;

    ValueCapture(AtomicReference<String> result) {
        this.result = result;
    }

    @Override
    public void modify(SharedPreferences prefs, SharedPreferences.Editor editor) {
        String value = prefs.getString(ApptimizeUtils.encodedStrings[35], null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            editor.putString(ApptimizeUtils.encodedStrings[35], value);
        }
        result.set(value);
    }
}
