/*
 * Nothing is cached: each call of get, set or findMethod looks its method up again by name. of
 * builds the names once, get tries the getter names in order and invokes the first one that
 * exists, and set invokes the setter that findMethod finds. Failures are wrapped: a getter that
 * throws gives PropertyReadException, no getter at all gives UnsupportedPropertyException, and any
 * setter failure gives PropertyAccessException.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reads and writes a property of a class's objects through its setter and getter, found by
 * reflection: the setter set{Name}(valueType), the getter get{Name}() unless others are named.
 */
class MethodAccessor {
    private final Class<?> targetClass;
    private final Class<?> valueType;
    private final String setter;
    private final String[] getters;

    private MethodAccessor(Class<?> targetClass, Class<?> valueType, String setter, String[] getters) {
        this.targetClass = targetClass;
        this.valueType = valueType;
        this.setter = setter;
        this.getters = getters;
    }

    static MethodAccessor of(Class<?> targetClass, Class<?> valueType, String name, String... getters) {
        // Only the first letter is raised, so "textSize" gives setTextSize and getTextSize; the
        // empty check keeps charAt(0) from throwing, and an empty name yields plain "set" and
        // "get".
        String base = name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
        // Named getters replace the default rather than adding to it, so get{Name} is tried only
        // if it is listed; the setter name is always derived.
        return new MethodAccessor(targetClass, valueType, "set" + base, getters.length > 0 ? getters : new String[] {"get" + base});
    }

    Class<?> getTargetClass() {
        return targetClass;
    }

    // The setter: the method whose calls change the property.
    Method findMethod() throws NoSuchMethodException {
        // getMethod finds public methods, inherited ones included, and matches the parameter type
        // exactly, so int.class and Integer.class are not interchangeable.
        return targetClass.getMethod(setter, valueType);
    }

    Object get(Object target) throws PropertyReadException {
        // Only a missing method moves on to the next name; a getter that exists but fails throws
        // at once.
        for (String getter : getters) {
            Method method;
            try {
                method = targetClass.getMethod(getter);
            } catch (NoSuchMethodException e) {
                continue;
            }
            try {
                return method.invoke(target);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                throw new PropertyReadException(getter + " failed on " + target, e);
            }
        }
        throw new UnsupportedPropertyException(targetClass.getName() + " has no getter of " + setter, null);
    }

    void set(Object target, Object value) throws PropertyAccessException {
        try {
            findMethod().invoke(target, value);
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // A missing setter is wrapped here too, unlike get, which reports a missing getter
            // separately.
            throw new PropertyAccessException(setter + " failed on " + target, e);
        }
    }
}
