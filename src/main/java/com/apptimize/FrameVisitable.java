/*
 * Parses a test and its variants from JSON, giving each variant a back-reference to the test for
 * its shared fields. Enrollment state lives only in the variants: enroll picks at most one and
 * clears the rest, and getEnrolledVariant finds it again. toJson writes the same keys back.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A test of the metadata: it frames its variants.
 */
class FrameVisitable extends Node implements Visitable {
    final long id;
    final String name;
    final String key;
    final int cycle;
    final int phase;
    final List<ImageVisitable> variants = new ArrayList<>();

    /**
     * Private, so instances come only from fromJson, which also fills the variants.
     */
    private FrameVisitable(JSONObject json) throws JSONException {
        super("test", new ArrayList<Node>());
        id = json.getLong("id");
        name = json.getString("name");
        key = json.optString("key", null);
        // A missing cycle counts as 1 and a missing phase as -1.
        cycle = json.optInt("cycle", 1);
        phase = json.optInt("phase", -1);
    }

    static FrameVisitable fromJson(JSONObject json, SdkContext context) throws JSONException {
        FrameVisitable test = new FrameVisitable(json);
        // getJSONArray throws when "variants" is absent, so a test without a variants array cannot
        // be read.
        JSONArray array = json.getJSONArray("variants");
        for (int i = 0; i < array.length(); i++) {
            test.variants.add(new ImageVisitable(test, array.getJSONObject(i), context));
        }
        return test;
    }

    @Override
    public List<Node> getChildren() {
        // A fresh list each call, so a caller changing it does not touch the variants.
        return new ArrayList<Node>(variants);
    }

    // The variant that the user is enrolled in, or null.
    ImageVisitable getEnrolledVariant() {
        // enroll leaves at most one variant with a time, so the first one found is the only one.
        for (ImageVisitable variant : variants) {
            if (variant.getEnrolledTime() != null) {
                return variant;
            }
        }
        return null;
    }

    // Enrolls in the first variant whose conditions match (any variant of a forced test); a
    // variant that stays enrolled keeps its time.
    void enroll(EvaluationContext context, boolean forced, long now) {
        // When not forced and nothing matches, chosen stays null and every variant is unenrolled.
        // A forced test takes the first variant, and with no variants nothing happens.
        ImageVisitable chosen = null;
        for (ImageVisitable variant : variants) {
            if (forced || variant.matches(context)) {
                chosen = variant;
                break;
            }
        }
        for (ImageVisitable variant : variants) {
            // Each variant is visited, so the variant enrolled before loses its time unless it is
            // chosen again.
            variant.setEnrolled(variant == chosen, now);
        }
    }

    @Override
    JSONObject toJson() throws JSONException {
        // org.json drops a key put with null, so a test without a key has no "key" entry and reads
        // back as null.
        return new JSONObject().put("id", id).put("name", name).put("key", key).put("cycle", cycle)
                .put("phase", phase).put("variants", toJsonArray(variants));
    }

    @Override
    public boolean accept(EventVisitor visitor) {
        return visitor.visit(this);
    }
}
