package com.apptimize;

import java.lang.reflect.Method;

/**
 * Implementation of {@code InvocationHandlerBase} that forwards each call's target to an {@link Owner}.
 *
 */
class MethodCallForwarder extends InvocationHandlerBase {
    /**
     * The {@code Owner} to notify whenever the handler is invoked.
     */
    final Owner owner;

    /**
     * Constructor.
     *
     * @param owner the {@code Owner} to dispatch invocation notifications to
     */
    MethodCallForwarder(Owner owner) {
        this.owner = owner;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        this.owner.onMethodCalled(target);
    }
}
