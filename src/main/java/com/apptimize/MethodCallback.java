/*
 * Forwards the result of each intercepted call to its owner and ignores the method and arguments.
 */
package com.apptimize;

import java.lang.reflect.Method;

class MethodCallback extends InvocationHandlerBase {
    final Owner owner;
    MethodCallback(Owner owner) {
        this.owner = owner;
    }

    @Override
    public void invoke(Method method, Object result, Object[] args) {
        owner.onInvoked(result);
    }
}
