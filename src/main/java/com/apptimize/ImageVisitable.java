/*
 * Built from one variant's JSON. It reads its test's id, name, key, cycle and phase through the
 * back-reference. Conditions, variables, changes and child nodes are fixed at parsing, and
 * enrolledTime is the only state that changes, through setEnrolled when the test enrolls. toJson
 * writes the same keys that the constructor reads, so a stored variant parses back to the same
 * state.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variant of a test: its conditions, variable values, visual changes and nodes.
 */
public class ImageVisitable extends Node implements Visitable {
    private final FrameVisitable test;
    private final long variantId;
    private final String variantName;
    private final PrLists conditions;
    private final Map<String, Variable> variables = new LinkedHashMap<>();
    private final List<LoggableItem> changes;
    private Long enrolledTime;

    ImageVisitable(FrameVisitable test, JSONObject json, SdkContext context) throws JSONException {
        super("variant", Node.parseAll(json.optJSONArray("nodes")));
        this.test = test;
        variantId = json.getLong("id");
        variantName = json.getString("name");
        JSONObject conditionsJson = json.optJSONObject("conditions");
        // A variant without conditions gets PrLists.EMPTY, whose combined list matches everyone if
        // it is empty.
        conditions = conditionsJson == null ? PrLists.EMPTY : PrLists.fromJson(conditionsJson, context);
        JSONObject values = json.optJSONObject("variables");
        if (values != null) {
            for (Iterator<String> names = values.keys(); names.hasNext(); ) {
                String name = names.next();
                // Each value is kept as the raw JSON value under its key, in the order that keys()
                // returns them.
                variables.put(name, new Variable(name, values.get(name)));
            }
        }
        JSONArray changesJson = json.optJSONArray("changes");
        // A missing "changes" array gives an immutable empty list.
        changes = changesJson == null ? Collections.<LoggableItem>emptyList() : LoggableItem.fromJsonArray(changesJson);
        // An absent key means not enrolled. toJson leaves the key out for a null time, so this
        // round-trips.
        enrolledTime = json.has("enrolledTime") ? json.getLong("enrolledTime") : null;
    }

    public long getTestId() {
        return test.id;
    }

    public String getTestName() {
        return test.name;
    }

    public String getExperimentKey() {
        return test.key;
    }

    public int getCycle() {
        return test.cycle;
    }

    public int getPhase() {
        return test.phase;
    }

    public long getVariantId() {
        return variantId;
    }

    public String getVariantName() {
        return variantName;
    }

    // When the user was enrolled in this variant; null while not enrolled.
    public Long getEnrolledTime() {
        return enrolledTime;
    }

    /**
     * The live map is returned, so changes by a caller reach this variant.
     */
    Map<String, Variable> getVariables() {
        return variables;
    }

    List<LoggableItem> getChanges() {
        return changes;
    }

    // Every condition must match; an unknown (null) result does not.
    boolean matches(EvaluationContext context) {
        // All conditions must pass; an empty list lets the variant match.
        for (Condition condition : conditions.getCombined()) {
            // Comparing with Boolean.TRUE treats null and false alike, and avoids unboxing a null.
            if (!Boolean.TRUE.equals(condition.matches(context))) {
                return false;
            }
        }
        return true;
    }

    /**
     * An existing time is kept: enrolled at 100 and enrolled again at 200, the time stays 100.
     * Unenrolling clears it, so a later enrollment at 300 starts over at 300.
     */
    void setEnrolled(boolean enrolled, long now) {
        if (!enrolled) {
            enrolledTime = null;
        } else if (enrolledTime == null) {
            enrolledTime = now;
        }
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject values = new JSONObject();
        for (Variable variable : variables.values()) {
            values.put(variable.getName(), variable.getValue());
        }
        JSONObject conditionsJson = new JSONObject();
        conditions.writeJson(conditionsJson);
        JSONArray changesJson = new JSONArray();
        for (LoggableItem change : changes) {
            changesJson.put(change.toJson());
        }
        // put with a null enrolledTime removes that key, which the constructor reads as not
        // enrolled.
        return new JSONObject().put("id", variantId).put("name", variantName).put("conditions", conditionsJson)
                .put("variables", values).put("changes", changesJson).put("nodes", toJsonArray(getChildren()))
                .put("enrolledTime", enrolledTime);
    }

    @Override
    public boolean accept(EventVisitor visitor) {
        return visitor.visit(this);
    }
}
