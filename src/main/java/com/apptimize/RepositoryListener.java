package com.apptimize;

import java.util.Map;

/**
 * Sends the events that the experiment manager tracks, and the tests it reaches, to the live editor.
 */
class RepositoryListener implements SessionListener {
    final SessionManager sessionManager;

    RepositoryListener(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public void onEvent(String name, EventPayload payload, Map<String, Object> attributes) {
        sessionManager.trackEvent(name, payload, attributes);
    }

    @Override
    public void onTick(long timestamp) {
        sessionManager.sendTime(timestamp);
    }
}
