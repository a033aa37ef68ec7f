package com.apptimize;

import java.lang.reflect.Method;

/**
 * Builds a relay that also carries the version of the state each call leads to.
 */
class EventRequestBuilder extends RemoteLoggerBuilder {
    EventRequestBuilder(Object target) {
        super(target);
    }

    @Override
    EventRequestBuilder register(String name, Method method) {
        super.register(name, method);
        return this;
    }

    @Override
    EventQueue build(Config state) {
        return new EventQueue(target, methods, state);
    }
}
