package com.apptimize;

/**
 * A variable's value taken from a visual change of a test; it counts while that change is active.
 */
public class ComputedVariable extends Experiment {
    private final LoggableItem source;

    ComputedVariable(String name, LoggableItem source) {
        super(name);
        this.source = source;
    }

    public LoggableItem getSource() {
        return source;
    }
}
