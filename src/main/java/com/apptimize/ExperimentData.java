package com.apptimize;

import java.util.List;

/**
 * The experiment data that a session holds.
 */
public abstract class ExperimentData extends Node {
    protected ExperimentData(String kind, List<? extends Node> children) {
        super(kind, children);
    }

    public abstract int getVersion();

    public abstract List<String> getDataSinkNames();

    // The visual changes that this data shows.
    public abstract List<LoggableItem> getItems();
}
