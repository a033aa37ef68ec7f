/*
 * Supplies the device block from ApptimizeUtils when a Context was given. The no-argument
 * constructor holds none, so that instance always gives an empty object.
 */
package com.apptimize;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supplies the device block of an error report.
 */
class InfoProvider {
    private final Context context;
    private final boolean debuggable;

    InfoProvider() {
        this(null, false);
    }

    InfoProvider(Context context, boolean debuggable) {
        this.context = context;
        this.debuggable = debuggable;
    }

    JSONObject getInfo() throws JSONException {
        if (context == null) {
            return new JSONObject();
        }
        // The debuggable value given at construction is passed on unchanged.
        return ApptimizeUtils.buildDeviceInfo(context, debuggable);
    }
}
