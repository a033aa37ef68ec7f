/*
 * Holds a visual change as a list of path elements and a list of items. It is parsed from and
 * written back to the JSON shape {"path": [...], "items": [...]}, and expandAll merges the items
 * of many changes.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A visual change: the path to the views it selects and the items it applies to them.
 */
public class LoggableItem {
    final List<PathElement> path;
    final List<Item> items;

    LoggableItem(List<PathElement> path, List<Item> items) {
        this.path = path;
        this.items = items;
    }

    /**
     * A change lacking a "path" or "items" array, or holding a non-object entry, makes
     * getJSONArray or getJSONObject throw. One bad change therefore fails the whole array rather
     * than being skipped.
     */
    static List<LoggableItem> fromJsonArray(JSONArray array) throws JSONException {
        List<LoggableItem> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            List<PathElement> path = new ArrayList<>();
            JSONArray pathJson = json.getJSONArray("path");
            for (int j = 0; j < pathJson.length(); j++) {
                path.add(ViewTarget.fromJson(pathJson.getJSONObject(j)));
            }
            List<Item> items = new ArrayList<>();
            JSONArray itemsJson = json.getJSONArray("items");
            for (int j = 0; j < itemsJson.length(); j++) {
                JSONObject itemJson = itemsJson.getJSONObject(j);
                // An item object with an "event" key is parsed as a TaggedItem, and any other as a
                // KeyedItem.
                items.add(itemJson.has("event") ? TaggedItem.fromJson(itemJson) : KeyedItem.fromJson(itemJson));
            }
            result.add(new LoggableItem(path, items));
        }
        return result;
    }

    // The items of all the changes, each once.
    static List<Item> expandAll(List<LoggableItem> changes) {
        // LinkedHashSet drops repeats by Item equality and keeps first-seen order, so changes [A,
        // B] and [B, C] give [A, B, C].
        Set<Item> items = new LinkedHashSet<>();
        for (LoggableItem change : changes) {
            items.addAll(change.items);
        }
        return new ArrayList<>(items);
    }

    public JSONObject toJson() throws JSONException {
        JSONArray pathJson = new JSONArray();
        for (PathElement element : path) {
            pathJson.put(element.toJson());
        }
        JSONArray itemsJson = new JSONArray();
        for (Item item : items) {
            itemsJson.put(item.toJson());
        }
        return new JSONObject().put("path", pathJson).put("items", itemsJson);
    }
}
