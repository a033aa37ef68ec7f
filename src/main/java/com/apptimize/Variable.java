package com.apptimize;

/**
 * A variable's value, as a test's variant or a winner gives it.
 */
public class Variable extends Experiment {
    private final Object value;

    Variable(String name, Object value) {
        super(name);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
