package com.apptimize;

import java.lang.reflect.Method;

/**
 * The probe's handler: it tells that a hook on the class library fires.
 */
class MethodInvoker extends InvocationHandlerBase {
    @Override
    public void invoke(Method method, Object target, Object[] args) {
        DebugLogger.logVerboseTagged(MethodProbe.tag, "Hooked call: " + method.getName());
    }
}
