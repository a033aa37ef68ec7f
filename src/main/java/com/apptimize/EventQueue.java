package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * A relay whose calls each move the state to a version; the other processes compare it with
 * their own.
 */
class EventQueue extends RemoteLogger {
    EventQueue(Object target, Map<String, Method> methods, Config state) {
        super(target, methods, state);
    }

    boolean isActive() {
        return state.isActive();
    }

    synchronized void enqueue(String name, long version, Object... args) {
        invoke(name, args);
        this.version = version;
    }

    // Sends the version this process is at, with no call.
    synchronized void send(long version) {
        enqueue(null, version);
    }
}
