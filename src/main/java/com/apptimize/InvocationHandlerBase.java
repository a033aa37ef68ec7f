package com.apptimize;

import java.lang.reflect.Method;

/**
 * A handler that the method-hooking runtime calls with each call of the method it is installed
 * on: the method, the object called and the arguments.
 */
abstract class InvocationHandlerBase {
    public abstract void invoke(Method method, Object target, Object[] args);
}
