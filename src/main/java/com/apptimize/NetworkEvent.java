/*
 * Reads a variable entry from JSON into its fields, and toJson writes the same keys back. The type
 * string chooses between instant update and winner. One id field serves both getInstantUpdateId
 * and getWinnerTestId, and isInstantUpdate tells which meaning holds. The value is kept only
 * inside the single experiment built for the entry.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variable entry of the metadata that is not a test's: an instant update or a winner.
 */
public class NetworkEvent extends Node {
    private final String name;
    private final boolean instantUpdate;
    private final long id;
    private final long variantId;
    private final String variantName;
    private final List<Experiment> experiments;

    private NetworkEvent(JSONObject json) throws JSONException {
        // The kind is "variable" and there are no children, so toJson is overridden below to write
        // this entry's own fields.
        super("variable", Collections.<Node>emptyList());
        name = json.getString("name");
        String type = json.getString("type");
        // Any other type throws, so the whole entry fails to parse instead of being skipped.
        if (!type.equals("instantUpdate") && !type.equals("winner")) {
            throw new JSONException("Unknown variable entry " + type);
        }
        instantUpdate = type.equals("instantUpdate");
        id = json.getLong("id");
        variantId = json.getLong("variantId");
        variantName = json.getString("variantName");
        Object value = json.get("value");
        // The list always holds exactly one element: an InstantVariable for an instant update, and
        // a Variable for a winner.
        experiments = Collections.<Experiment>singletonList(
                instantUpdate ? new InstantVariable(name, value) : new Variable(name, value));
    }

    static NetworkEvent fromJson(JSONObject json) throws JSONException {
        return new NetworkEvent(json);
    }

    public String getName() {
        return name;
    }

    public List<Experiment> getExperiments() {
        return experiments;
    }

    public boolean isInstantUpdate() {
        return instantUpdate;
    }

    public boolean isWinner() {
        return !instantUpdate;
    }

    public long getInstantUpdateId() {
        return id;
    }

    public long getWinnerTestId() {
        return id;
    }

    public long getVariantId() {
        return variantId;
    }

    public String getVariantName() {
        return variantName;
    }

    @Override
    JSONObject toJson() throws JSONException {
        // The type string is rebuilt from the flag, and the value is read back from the single
        // experiment, since no separate field keeps it.
        return new JSONObject().put("name", name).put("type", instantUpdate ? "instantUpdate" : "winner")
                .put("id", id).put("variantId", variantId).put("variantName", variantName)
                .put("value", ((Variable) experiments.get(0)).getValue());
    }

    @Override
    public boolean accept(EventVisitor visitor) {
        return visitor.visit(this);
    }
}
