package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node of the metadata document, walked by an {@link EventVisitor}. Tests, variants,
 * variables and the document itself have their own fields; the other kinds are plain
 * nodes, read and written by their "kind".
 */
public abstract class Node {
    private final String kind;
    private final List<Node> children;

    protected Node(String kind, List<? extends Node> children) {
        this.kind = kind;
        this.children = Collections.unmodifiableList(new ArrayList<Node>(children));
    }

    /**
     * Sends this node to the visitor's method for its kind.
     */
    public abstract boolean accept(EventVisitor visitor);

    public List<Node> getChildren() {
        return children;
    }

    // A kind this SDK does not know is skipped, so newer metadata still loads.
    static List<Node> parseAll(JSONArray array) throws JSONException {
        List<Node> nodes = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            List<Node> children = parseAll(json.optJSONArray("nodes"));
            String kind = json.getString("kind");
            switch (kind) {
                case "toggle": nodes.add(new ToggleVisitable(children)); break;
                case "text": nodes.add(new TextVisitable(children)); break;
                case "button": nodes.add(new ButtonVisitable(children)); break;
                case "crash": nodes.add(new CrashEvent(children)); break;
                case "touch": nodes.add(new TouchEvent(children)); break;
                case "screen": nodes.add(new ScreenEvent(children)); break;
                case "timer": nodes.add(new TimerEvent(children)); break;
                case "purchase": nodes.add(new PurchaseEvent(children)); break;
                case "session": nodes.add(new SessionEvent(children)); break;
                default: DebugLogger.logWarning(ViewEvent.TAG, "Unknown node kind " + kind);
            }
        }
        return nodes;
    }

    static JSONArray toJsonArray(List<? extends Node> nodes) throws JSONException {
        JSONArray array = new JSONArray();
        for (Node node : nodes) {
            array.put(node.toJson());
        }
        return array;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("kind", kind).put("nodes", toJsonArray(children));
    }
}
