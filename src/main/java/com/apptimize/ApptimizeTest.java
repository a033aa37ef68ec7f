package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A code-block test: the baseline's code, and a public method without arguments for each
 * variant, named as the variant is.
 */
public abstract class ApptimizeTest {
    public abstract void baseline();

    // Runs the variant's method, or the baseline where there is none.
    void run(String variantName) {
        Method variant = null;
        for (Method method : getClass().getMethods()) {
            if (method.getName().equals(variantName) && method.getParameterTypes().length == 0) {
                variant = method;
            }
        }
        if (variant == null) {
            baseline();
            return;
        }
        try {
            variant.invoke(this);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
