package com.apptimize;

/**
 * A variable's value given by an instant update.
 */
public class InstantVariable extends Variable {
    InstantVariable(String name, Object value) {
        super(name, value);
    }
}
