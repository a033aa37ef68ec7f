package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A declared variable as the live editor is sent it: its name, value and default.
 */
class VariableEntry extends JSONObject {
    VariableEntry(SessionManager sessionManager, ApptimizeVar variable, String name, Object value) throws JSONException {
        put("name", name);
        put("value", wrap(value));
        put("default", wrap(variable.getDefaultValue()));
    }
}
