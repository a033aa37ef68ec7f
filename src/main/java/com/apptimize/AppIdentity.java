package com.apptimize;

/**
 * The app's identity on the live-editor link.
 */
class AppIdentity {
    // The session the link joins when the setup names none.
    static String defaultSessionId() {
        return "default";
    }
}
