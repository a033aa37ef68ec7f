package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a relay for a target's methods, each registered under a name.
 */
class RemoteLoggerBuilder {
    final Object target;
    final Map<String, Method> methods = new HashMap<>();

    RemoteLoggerBuilder(Object target) {
        this.target = target;
    }

    RemoteLoggerBuilder register(String name, Method method) {
        methods.put(name, method);
        return this;
    }

    RemoteLogger build(Config state) {
        return new RemoteLogger(target, methods, state);
    }
}
