/*
 * Checks how ViewEvent.fromJson, SessionData and MetadataSnapshot turn metadata JSON into a model
 * of tests, variants, variables and nodes, and that the model survives being written out and read
 * back. metadata() builds one fixed document. Tests either read it as it is or change a fresh copy
 * to probe a missing field, an unknown node kind and a gating condition. snapshot wraps a parsed
 * ViewEvent in SessionData with a set of forced test ids and evaluates it under an
 * EvaluationContext of empty maps. One test walks the node tree with two filters pushed and popped
 * around each node, and another persists enrollment to a file and reloads it.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    private final SdkContext sdk = new SdkContext();

    /**
     * One variant has an id, a name, a color variable, a change that sets the first TextView's
     * text to the variant's name, and a single text node. In the walk, that node shows up as a
     * TextVisitable under its variant.
     */
    private static JSONObject variant(long id, String name, Object value) throws JSONException {
        return new JSONObject().put("id", id).put("name", name)
                .put("variables", new JSONObject().put("color", value))
                .put("changes", new JSONArray().put(new JSONObject()
                        .put("path", new JSONArray().put(new JSONObject().put("class", "TextView").put("index", 0)))
                        .put("items", new JSONArray().put(new JSONObject().put("key", "text").put("value", name)))))
                .put("nodes", new JSONArray().put(new JSONObject().put("kind", "text")));
    }

    // Two tests, one with two variants; an instant update and a winner.
    static JSONObject metadata() throws JSONException {
        // Test 1 has variants 11 and 12 plus a key, cycle and phase; test 2 has one variant, 21,
        // and none of those. The two variables differ in type, and only the instantUpdate one
        // becomes an InstantVariable.
        return new JSONObject().put("version", 7)
                .put("dataSinks", new JSONArray().put("analytics"))
                .put("tests", new JSONArray()
                        .put(new JSONObject().put("id", 1).put("name", "Colors").put("key", "colors").put("cycle", 2).put("phase", 3)
                                .put("variants", new JSONArray().put(variant(11, "red", "#f00")).put(variant(12, "blue", "#00f"))))
                        .put(new JSONObject().put("id", 2).put("name", "Size")
                                .put("variants", new JSONArray().put(new JSONObject().put("id", 21).put("name", "big")
                                        .put("variables", new JSONObject().put("size", 20))))))
                .put("variables", new JSONArray()
                        .put(new JSONObject().put("name", "title").put("type", "instantUpdate").put("id", 5)
                                .put("variantId", 51).put("variantName", "fix").put("value", "Hello"))
                        .put(new JSONObject().put("name", "speed").put("type", "winner").put("id", 3)
                                .put("variantId", 31).put("variantName", "fast").put("value", 2.5)))
                .put("nodes", new JSONArray().put(new JSONObject().put("kind", "purchase")));
    }

    static EvaluationContext context() {
        return new EvaluationContext(null, Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(),
                Collections.<String, Boolean>emptyMap(), Collections.<String, Set<String>>emptyMap(),
                new Configuration(Collections.<String, Object>emptyMap()), 7);
    }

    /**
     * forced is the set of test ids handed to SessionData; the other arguments are fixed for every
     * test.
     */
    private MetadataSnapshot snapshot(JSONObject metadata, Set<Long> forced) throws Exception {
        SessionData session = new SessionData(ViewEvent.fromJson(metadata, sdk), forced, "user", null, 7, "start", null);
        return new MetadataSnapshot(session, context());
    }

    @Test
    public void metadataReadsIntoTheModel() throws Exception {
        MetadataSnapshot md = snapshot(metadata(), Collections.<Long>emptySet());
        ViewEvent event = (ViewEvent) md.getSessionData().getExperimentData();
        assertEquals(7, event.getVersion());
        assertEquals(List.of("analytics"), event.getDataSinkNames());

        // With no conditions, test 1 enrolls its first variant, red with id 11; each test enrolls
        // one variant, giving two.
        ImageVisitable colors = event.getVariant(1);
        assertEquals("red", colors.getVariantName());
        assertEquals(11, colors.getVariantId());
        assertEquals("Colors", colors.getTestName());
        assertEquals("colors", colors.getExperimentKey());
        assertEquals(2, colors.getCycle());
        assertEquals(3, colors.getPhase());
        assertTrue(colors.getEnrolledTime() != null);
        assertEquals(2, event.getEnrolledVariants().size());

        assertEquals("#f00", md.getVariables().get("color").getValue());
        // Each variable maps to the test whose enrolled variant supplies it: color to test 1, size
        // to test 2.
        assertEquals(Long.valueOf(1), md.getVariableTestIds().get("color"));
        assertEquals(Long.valueOf(2), md.getVariableTestIds().get("size"));
        assertTrue(md.getInstantUpdates().get("title") instanceof InstantVariable);
        assertFalse(md.getInstantUpdates().get("speed") instanceof InstantVariable);
        assertEquals(new HashSet<>(List.of(1L, 2L)), md.getTestIds());
        // Of the two test ids, only one counts as an active test.
        assertEquals(1, md.getActiveTests().size());

        // Network events follow the variables' order, so index 1 is speed: the winner, with test
        // id 3.
        NetworkEvent winner = event.getNetworkEvents().get(1);
        assertTrue(winner.isWinner());
        assertEquals(3, winner.getWinnerTestId());
        assertEquals("fast", winner.getVariantName());

        // What the stored session writes reads back the same, enrollment included.
        SessionData again = SessionData.fromJson(md.getSessionData().toJson(), sdk);
        ViewEvent reread = (ViewEvent) again.getExperimentData();
        assertEquals(colors.getEnrolledTime(), reread.getVariant(1).getEnrolledTime());
        assertEquals(md.toJson().toString(), new MetadataSnapshot(again, context()).toJson().toString());
    }

    @Test
    public void aWalkWithTheFiltersFindsTheActiveNodesAndTheInnermostVariant() throws Exception {
        ViewEvent event = (ViewEvent) snapshot(metadata(), Collections.<Long>emptySet()).getSessionData().getExperimentData();
        final ConditionFilter active = new ConditionFilter(new SessionSource(false, true, false),
                new StateSource(true, false), new FlagSource(false));
        final IdentityFilter variant = new IdentityFilter();
        final List<String> seen = new ArrayList<>();
        // Each node is pushed on both filters before its children are visited and popped after, in
        // reverse order, so the stacks unwind fully. Each entry reads as the class name, then the
        // innermost variant's name, then -off when the condition filter is inactive.
        new AbstractVisitor() {
            @Override
            public boolean dispatch(Node node) {
                active.push(node);
                variant.push(node);
                ImageVisitable inner = variant.current();
                seen.add(node.getClass().getSimpleName() + (inner == null ? "" : ":" + inner.getVariantName())
                        + (active.current() ? "" : "-off"));
                for (Node child : node.getChildren()) {
                    child.accept(this);
                }
                variant.pop(node);
                active.pop(node);
                return true;
            }
        }.visit(event);
        // Text is not allowed by the flags, so the variants' text nodes are off.
        assertEquals(List.of("ViewEvent", "FrameVisitable", "ImageVisitable:red", "TextVisitable:red-off",
                "ImageVisitable:blue", "TextVisitable:blue-off", "FrameVisitable", "ImageVisitable:big",
                "NetworkEvent", "NetworkEvent", "PurchaseEvent"), seen);
        // Every push has been popped, so no variant is current and the condition filter is back to
        // active.
        assertNull(variant.current());
        assertTrue(active.current());
    }

    @Test
    public void enrollmentIsKeptAcrossAStart() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "state.json");
        EnrollmentStore store = new EnrollmentStore(new StateFile(file));
        // recordReach is true the first time a pair is seen, false for the repeated (1, 3) and
        // true again for the new (1, 4).
        store.persist(snapshot(metadata(), Collections.<Long>emptySet()));
        assertTrue(store.recordReach(1, 3));
        assertFalse(store.recordReach(1, 3));
        assertTrue(store.recordReach(1, 4));

        // A second store over the same file reads the same reach dates, knows test 2 is active and
        // refuses (1, 4) as already seen.
        EnrollmentStore restarted = new EnrollmentStore(new StateFile(file));
        assertEquals(store.getReachDates(), restarted.getReachDates());
        assertTrue(restarted.isActive(2));
        assertFalse(restarted.isActive(9));
        assertFalse(restarted.recordReach(1, 4));
    }

    @Test
    public void missingFieldsUnknownKindsAndConditionsThatGateAVariant() throws Exception {
        JSONObject noVersion = metadata();
        noVersion.remove("version");
        // Parsing without a version must throw JSONException; fail() catches a parse that accepts
        // the document.
        try {
            ViewEvent.fromJson(noVersion, sdk);
            fail();
        } catch (JSONException expected) {
        }
        JSONObject unknownKind = metadata();
        // The unknown kind does not stop the parse and does not turn into a PurchaseEvent: exactly
        // one remains.
        unknownKind.getJSONArray("nodes").put(new JSONObject().put("kind", "hologram"));
        assertEquals(1, ((ViewEvent) snapshot(unknownKind, Collections.<Long>emptySet()).getSessionData()
                .getExperimentData()).getChildren().stream().filter(n -> n instanceof PurchaseEvent).count());

        // The condition keys are hidden (""), so a parsed condition is INVALID and matches null:
        // its variant is not enrolled and the next one is, unless the test is forced.
        JSONObject gated = metadata();
        // The condition goes on test 1's first variant, red.
        gated.getJSONArray("tests").getJSONObject(0).getJSONArray("variants").getJSONObject(0)
                .put("conditions", new JSONObject().put("", new JSONArray().put(new JSONObject())));
        ViewEvent event = (ViewEvent) snapshot(gated, Collections.<Long>emptySet()).getSessionData().getExperimentData();
        assertEquals("blue", event.getVariant(1).getVariantName());
        // Forcing test 1 enrolls red despite the condition.
        event = (ViewEvent) snapshot(gated, Collections.singleton(1L)).getSessionData().getExperimentData();
        assertEquals("red", event.getVariant(1).getVariantName());
    }
}
