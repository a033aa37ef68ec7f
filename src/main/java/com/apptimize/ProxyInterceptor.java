/*
 * Handles every proxied call the same way: whatever the method or arguments, it records a CALLED
 * attribute on the dispatcher's target.
 */
package com.apptimize;

import java.lang.reflect.Method;

class ProxyInterceptor extends InvocationHandlerBase {
    final ProxyDispatcher dispatcher;

    ProxyInterceptor(ProxyDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void invoke(Method method, Object proxy, Object[] args) {
        dispatcher.target.addEvent(AttributeType.CALLED);
    }
}
