package com.apptimize;

import java.util.ArrayList;

/**
 * A value that the metadata gives a variable.
 */
public abstract class Experiment extends Node {
    static boolean flag;

    private final String name;

    protected Experiment(String name) {
        super("value", new ArrayList<Node>());
        this.name = name;
    }

    public String getName() {
        return name;
    }

    // A variable's name as log lines show it.
    static String formatName(String name) {
        return "\"" + name + "\"";
    }

    @Override
    public boolean accept(EventVisitor visitor) {
        return visitor.visit(this);
    }
}
