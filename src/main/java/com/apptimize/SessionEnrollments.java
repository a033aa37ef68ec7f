package com.apptimize;

import java.util.List;

/**
 * Experiment data that enrolls the user in tests: each test's variant is chosen here.
 */
public abstract class SessionEnrollments extends ExperimentData {
    protected SessionEnrollments(String kind, List<? extends Node> children) {
        super(kind, children);
    }

    @Override
    public boolean accept(EventVisitor visitor) {
        return visitor.visit(this);
    }
}
