package com.apptimize;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hands calls of a target's registered methods to the SDK in the app's other processes: it
 * keeps them, while the state is shared, for the service link that carries them over.
 */
class RemoteLogger {
    final Object target;
    final Map<String, Method> methods;
    final Config state;
    final List<Object[]> outbox = new ArrayList<>();

    RemoteLogger(Object target, Map<String, Method> methods, Config state) {
        this.target = target;
        this.methods = methods;
        this.state = state;
    }

    synchronized void invoke(String name, Object... args) {
        if (state.isActive()) {
            outbox.add(new Object[]{name, args});
        }
    }
}
