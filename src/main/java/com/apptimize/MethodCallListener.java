package com.apptimize;

import java.lang.reflect.Method;

/**
 * A MethodHooks listener on a view property's setter: hands the app's calls to the property host.
 */
class MethodCallListener {
    private final PropertyHost host;
    private final ViewFactory<?, ?, ?> property;
    private final Method method;

    MethodCallListener(PropertyHost host, ViewFactory<?, ?, ?> property, Method method) {
        this.host = host;
        this.property = property;
        this.method = method;
    }

    // The hooked method was called on the receiver.
    void onCall(Object receiver) {
        host.onMethodCalled(receiver, property, method);
    }
}
