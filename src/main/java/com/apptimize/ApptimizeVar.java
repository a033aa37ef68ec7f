package com.apptimize;

/**
 * A variable that the app declares with a default: its value is the metadata's once resolved.
 */
public class ApptimizeVar<T> {
    private final String name;
    private final T defaultValue;
    private volatile Object value;

    public ApptimizeVar(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    // The metadata's value where it has one of the default's type (any number for a Double), else the default.
    @SuppressWarnings("unchecked")
    public T value() {
        Object current = value;
        if (current instanceof Number && defaultValue instanceof Double) {
            current = ((Number) current).doubleValue();
        }
        return current != null && (defaultValue == null || defaultValue.getClass().isInstance(current))
                ? (T) current : defaultValue;
    }

    void setValue(Object value) {
        this.value = value;
    }
}
