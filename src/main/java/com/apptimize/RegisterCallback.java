package com.apptimize;

/**
 * Lets a registry start the live-editor link: run, it flushes the session's queue.
 */
class RegisterCallback implements Runnable {
    final SessionManager sessionManager;

    RegisterCallback(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public void run() {
        sessionManager.flush();
    }
}
