/*
 * Acts only on applied view events. It rebuilds the whole name-to-members map from the event's
 * "dataSets" object and replaces the registry's data sets with it. Any other mode or event type
 * leaves the registry untouched, yet the callback is completed either way.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes the custom data sets of metadata that is applied, from its configuration's "dataSets".
 */
class DataSetHandler implements EventHandler {
    private final ProviderRegistry registry;

    DataSetHandler(ProviderRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void accept(ProcessingMode mode, ExperimentData data, CompletionCallback callback) {
        if (mode == ProcessingMode.APPLIED && data instanceof ViewEvent) {
            Map<String, Set<String>> dataSets = new HashMap<>();
            JSONObject json = ((ViewEvent) data).getData().optJSONObject("dataSets");
            // A missing "dataSets" object yields an empty map, and that empty map still replaces
            // the registry's sets.
            for (Iterator<String> names = json == null ? null : json.keys(); names != null && names.hasNext(); ) {
                String name = names.next();
                Set<String> members = new HashSet<>();
                // A name whose value is not an array gets an empty member set; repeated members
                // collapse into one.
                JSONArray array = json.optJSONArray(name);
                for (int i = 0; array != null && i < array.length(); i++) {
                    members.add(array.optString(i));
                }
                dataSets.put(name, members);
            }
            registry.setDataSets(dataSets);
        }
        callback.onComplete();
    }
}
