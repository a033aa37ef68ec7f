package com.apptimize;

/**
 * A named value of type {@code T} that can be read and set.
 * @param <T> the type of the value
 */
public abstract class StateValue<T> {
    /**
     * Set the value of the state.
     * @param value the new value
     */
    public abstract void setResult(T value);

    /**
     * Get the value of the state.
     * @return the current value
     */
    public abstract T getValue();

    /**
     * @return the name of the state
     */
    public abstract String getName();

    /**
     * @return false unless overridden
     */
    public boolean isTransient() {
        return false;
    }
}
