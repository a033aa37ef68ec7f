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

    // The object relayed for, whose lifecycle gives its version.
    ExperimentLifecycle getLifecycle() {
        return (ExperimentLifecycle) target;
    }

    // Makes here the named call that another process made, and gives the version it leads to.
    long computeVersion(String name, Object[] args) {
        try {
            methods.get(name).invoke(target, args);
        } catch (ReflectiveOperationException e) {
            DebugLogger.logErrorTagged(RemoteLogger.class.getSimpleName(), "Call not made: " + name, e);
        }
        return getLifecycle().getTimestamp();
    }
}
