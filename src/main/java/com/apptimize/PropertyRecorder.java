/*
 * Keeps string key/value pairs per target object: each intercepted call stores args[0] as the key
 * and args[1] as the value in an inner map owned by obj.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * An interceptor that records a key/value pair for each target object.
 * @see InvocationHandlerBase
 */
class PropertyRecorder extends InvocationHandlerBase {

    final ProxyDispatcher dispatcher;
    final Map properties;

    PropertyRecorder(final ProxyDispatcher dispatcher, final Map properties) {
        this.dispatcher = dispatcher;
        this.properties = properties;
    }

    @Override
    public void invoke(final Method method, final Object obj, final Object[] args) {
        // The inner HashMap is created on first use. A repeated key overwrites the earlier value,
        // and fewer than two arguments or non-String arguments throw.
        if (!properties.containsKey(obj)) {
            properties.put(obj, new HashMap());
        }
        ((Map)properties.get(obj)).put((String)args[0], (String)args[1]);
    }
}
