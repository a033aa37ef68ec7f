package com.apptimize;

import java.lang.reflect.Method;

/**
 * Told when the app calls a hooked setter of a registered view property.
 */
interface PropertyHost {
    void onMethodCalled(Object target, ViewFactory<?, ?, ?> property, Method method);
}
