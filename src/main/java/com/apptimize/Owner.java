package com.apptimize;

/**
 * Told of the calls of hooked methods: the object called, or what a call gave back.
 */
interface Owner {
    void onMethodCalled(Object target);

    void onInvoked(Object result);
}
