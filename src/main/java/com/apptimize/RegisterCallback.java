package com.apptimize;

/**
 * Lets a registry start the live-editor link: run when the app is ready, it lifts the session's
 * hold (setActive(false)), and the session connects where start()'s checks let it.
 */
class RegisterCallback implements Runnable {
    final SessionManager sessionManager;

    RegisterCallback(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public void run() {
        sessionManager.setActive(false);
    }
}
