package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hears the live-editor link for SessionManager: a text message is a command for handleCommand;
 * open goes to setActive, which writes the queue; at an end from the other side the dispatcher
 * closes its side, and the link connects again where SessionManager starts it (online, on reset).
 */
class ConnectionHandler implements MessageListener {
    private static final String TAG = ConnectionHandler.class.getSimpleName();
    final SessionManager sessionManager;

    ConnectionHandler(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public void onOpen() {
        sessionManager.setActive(false);
    }

    @Override
    public void onTextMessage(String text) {
        try {
            sessionManager.handleCommand(new JSONObject(text), sessionManager.sdkContext);
        } catch (JSONException e) {
            DebugLogger.logFailure(TAG, "Not a command: " + text, e);
        }
    }

    @Override
    public void onBinaryMessage(byte[] data) {
        DebugLogger.logWarning(TAG, "A binary message is not a command");
    }

    @Override
    public void onClose(int code, String reason) {
        sessionManager.dispatcher.run();
    }
}
