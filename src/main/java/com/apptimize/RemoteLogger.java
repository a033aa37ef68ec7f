package com.apptimize;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hands calls of a target's registered methods to the SDK in the app's other processes: it
 * keeps them, while the state is shared, for the service link that carries them over at
 * the state's next sync. Each relay is put in its process's store as it is built.
 */
class RemoteLogger {
    final Object target;
    final Map<String, Method> methods;
    final Config state;
    // The name that the app's processes know it by: its target's class, and its kind.
    final String name;
    final List<Object[]> outbox = new ArrayList<>();
    // The version of the state that the kept calls lead to (a relay that carries versions sets it).
    long version;

    RemoteLogger(Object target, Map<String, Method> methods, Config state) {
        this.target = target;
        this.methods = methods;
        this.state = state;
        name = target.getClass().getName() + "/" + getClass().getSimpleName();
        state.relays.put(name, this);
    }

    synchronized void invoke(String name, Object... args) {
        if (state.isActive()) {
            outbox.add(new Object[]{name, args});
        }
    }

    // Hands the kept calls to the service link as updates.
    synchronized void flush(AbstractServiceClient processes) {
        for (Object[] call : outbox) {
            processes.sendUpdate(name, (String) call[0], version, (Object[]) call[1]);
        }
        outbox.clear();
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
