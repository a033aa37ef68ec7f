package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The custom data sets that key conditions name, and who is told when they change.
 */
class ProviderRegistry {
    private final Map<String, Set<String>> dataSets = new HashMap<>();
    private final List<ProviderListener> listeners = new ArrayList<>();

    synchronized void addListener(ProviderListener listener) {
        listeners.add(listener);
    }

    synchronized Map<String, Set<String>> getDataSets() {
        return new HashMap<>(dataSets);
    }

    ProviderRegistry getDataSetSource() {
        return this;
    }

    // Data sets come with the metadata's configuration, under "dataSets".
    EventHandler getEventHandler() {
        return new DataSetHandler(this);
    }

    void setDataSets(Map<String, Set<String>> latest) {
        List<ProviderListener> toTell;
        synchronized (this) {
            if (dataSets.equals(latest)) {
                return;
            }
            dataSets.clear();
            dataSets.putAll(latest);
            toTell = new ArrayList<>(listeners);
        }
        for (ProviderListener listener : toTell) {
            listener.onDataSetsChanged();
        }
    }
}
