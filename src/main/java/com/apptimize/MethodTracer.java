package com.apptimize;

import java.lang.reflect.Method;

/**
 * Logs the app's calls to hooked setters, with where they came from.
 */
final class MethodTracer {
    private MethodTracer() {
    }

    static void trace(ViewFactory<?, ?, ?> property, Method method) {
        DebugLogger.logDebugLocal(ViewFactory.TAG, method + " set " + property.getName(), new Throwable());
    }
}
