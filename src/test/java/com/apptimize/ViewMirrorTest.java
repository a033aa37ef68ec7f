package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewMirrorTest {
    private Activity activity;
    private LinearLayout layout;
    private TextView text;
    private RatingBar ratingBar;
    private NodeFactory factory;
    private final List<Object> actions = new ArrayList<>();
    private List<LoggableItem> active = new ArrayList<>();

    @Before
    public void buildTheActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new LinearLayout(activity);
        text = new TextView(activity);
        ratingBar = new RatingBar(activity);
        layout.addView(text);
        layout.addView(ratingBar);
        activity.setContentView(layout);
        factory = new NodeFactory(new ActivityTracker(), actions::add);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject step(String className, int index) throws JSONException {
        JSONObject step = new JSONObject().put("class", className);
        return index < 0 ? step : step.put("index", index);
    }

    // A change whose path is the given steps and whose one item gives the key the value.
    private static JSONObject change(String key, Object value, JSONObject... path) throws JSONException {
        return new JSONObject().put("path", new JSONArray(List.of(path)))
                .put("items", new JSONArray().put(new JSONObject().put("key", key).put("value", value)));
    }

    // A change to the RatingBar at the given index of the activity's layout.
    private JSONObject ratingBarChange(String key, Object value, int index) throws JSONException {
        return change(key, value, step(activity.getClass().getName(), -1),
                step(layout.getParent().getClass().getName(), -1), step(LinearLayout.class.getName(), -1),
                step(RatingBar.class.getName(), index));
    }

    private void registerRating() {
        factory.getPropertyRegistry().register(ViewFactory.create("rating", Constants.numberType, new FloatConverter(),
                MethodAccessor.of(RatingBar.class, float.class, "rating")));
    }

    @Test
    public void theRootGivesTheHierarchysJsonAsTheHiddenKeysLeaveIt() throws Exception {
        HierarchyNode root = new NodeInitializer(factory, () -> active).start(activity);
        idle();
        // Each view's fields and its children all go under the key "" (ViewTreeNode.java:259-270,
        // 205-206): what is left is the last put, the view's property array. The built-in
        // properties' methods are named "" too, so none is read.
        JSONObject json = root.toJson();
        assertEquals(1, json.length());
        assertEquals(0, json.getJSONArray("").length());

        // A property that a view below does read is written under the keys that attachValues reads
        // (ViewTreeNode.java:215), and the walk goes on.
        factory.getPropertyRegistry().register(ViewFactory.create("text", null, Converters.forClass(CharSequence.class),
                MethodAccessor.of(TextView.class, CharSequence.class, "text")));
        assertEquals(1, root.toJson().length());
    }

    @Test
    public void anActiveChangeSetsTheRatingBarAndItsEndRestoresIt() throws Exception {
        registerRating();
        ratingBar.setRating(1.5f);
        Tracker tracker = new Tracker(new NodeInitializer(factory, () -> active), null);

        // A path that selects no view changes nothing: another index, or a property value that the
        // bar does not hold, read through the node's resolver (which reads the original value).
        JSONObject unheld = ratingBarChange("rating", 4, 1);
        unheld.getJSONArray("path").getJSONObject(3).put("properties", new JSONObject().put("rating", 2));
        active = LoggableItem.fromJsonArray(new JSONArray().put(ratingBarChange("rating", 4, 5)).put(unheld));
        tracker.handleActivityResumed(activity);
        idle();
        assertEquals(1.5f, ratingBar.getRating(), 0f);

        JSONObject held = ratingBarChange("rating", 3, 1);
        held.getJSONArray("path").getJSONObject(3).put("properties", new JSONObject().put("rating", 1.5));
        active = LoggableItem.fromJsonArray(new JSONArray().put(held));
        tracker.handleActivityResumed(activity);
        idle();
        assertEquals(3f, ratingBar.getRating(), 0f);

        active = new ArrayList<>();
        tracker.handleActivityResumed(activity);
        idle();
        assertEquals(1.5f, ratingBar.getRating(), 0f);
    }

    @Test
    public void thePropertiesRegisterAndAreFoundAndReadUpTheClasses() throws Exception {
        ViewPropertyRegistry registry = factory.getPropertyRegistry();
        // The built-in keys are all "": the four RatingBar properties collapse onto the last
        // stored, and its setter "set" is not there (RatingBarBindings.java:7-15).
        ViewFactory<?, ?, ?> builtIn = registry.find(ratingBar, "");
        assertSame(Boolean.class, builtIn.getConverter().getSourceType());
        assertThrows(PropertyAccessException.class, () -> ((ViewFactory) builtIn).setValue(ratingBar, true));
        assertSame(String.class, registry.find(layout, "").getConverter().getSourceType());
        assertNull(registry.find(text, ""));

        ViewFactory<?, ?, ?> alpha = registry.register(ViewFactory.create("alpha", Constants.numberType, new FloatConverter(),
                MethodAccessor.of(View.class, float.class, "alpha")));
        assertSame(alpha, registry.find(ratingBar, "alpha"));
        ratingBar.setAlpha(0.5f);
        JSONArray values = registry.collectViewProperties(ratingBar);
        assertEquals(1, values.length());
        // Its key and value go under the view mirror's hidden keys (""): the value, put last, stays.
        assertEquals(0.5, values.getJSONObject(0).getDouble(""), 0);
    }

    @Test
    public void theConvertersConvertBothWays() throws Exception {
        DensityConverter density = new DensityConverter(0.9f);
        // Half is added before the cast, which rounds toward zero: -2.7 and -3.33 give -2.
        assertEquals(-2, density.convert(-3));
        assertEquals(-2, density.convertBack(-3));
        assertEquals(18, new DensityConverter(2f).convert(9));

        ComposedConverter<Number, Number, Integer> composed = ComposedConverter.compose(new IntConverter(), new DensityConverter(2f));
        assertEquals(Integer.valueOf(6), composed.convert(3));
        assertEquals(3, composed.convertBack(6));
        assertSame(Integer.class, composed.getTargetType());

        JsonKeyedParser<Object> keyed = new JsonKeyedParser<Object>(Map.of("n", new IntConverter(), "b", Converters.forClass(Boolean.class))) {
            @Override
            public JSONObject convertBack(Object value) throws JSONException {
                return buildEnvelope(value instanceof Boolean ? "b" : "n", value);
            }
        };
        assertEquals(5, keyed.convert(keyed.convertBack(5.7)));
        assertEquals(true, keyed.convert(keyed.convertBack(true)));
        assertThrows(JSONException.class, () -> keyed.convert(keyed.convertBack("x")));
        assertThrows(IllegalArgumentException.class, () -> new JsonKeyedParser<Object>(Map.of()) {
            @Override
            public JSONObject convertBack(Object value) {
                return null;
            }
        });
    }

    private static CandidateList batch(CandidateList list, JSONObject... changes) throws JSONException {
        list.insertBatch(LoggableItem.fromJsonArray(new JSONArray(List.of(changes))));
        return list;
    }

    private static List<Object> values(CandidateList list) {
        List<Object> values = new ArrayList<>();
        for (KeyedItem item : list.getKeyedItems()) {
            values.add(item.getValue());
        }
        return values;
    }

    @Test
    public void aPathStepMatchesByClassIndexAndIdAndTheClosestComesLast() throws Exception {
        String bar = RatingBar.class.getName();
        CandidateList list = batch(CandidateList.create(),
                change("k", "exact", new JSONObject().put("class", bar).put("index", 1).put("id", "")),
                change("k", "anyIndex", step(bar, -1)),
                change("k", "index", step(bar, 1)),
                change("k", "otherIndex", step(bar, 2)),
                change("k", "otherClass", step(TextView.class.getName(), 1)));
        CandidateList matched = list.match(ViewTarget.create(RatingBar.class, "", 1), null);
        assertEquals(List.of("anyIndex", "index", "exact"), values(matched));

        // Costs add up along a path: an open first step costs more than a given one.
        CandidateList twoSteps = batch(CandidateList.create(),
                change("k", "open", step("root", -1), step(bar, 1)),
                change("k", "given", step("root", 0), step(bar, 1)));
        CandidateList children = twoSteps.match(ViewTarget.create(String.class, null, 0), null)
                .expandAndMatch(ViewTarget.create(RatingBar.class, "", 1), null);
        assertTrue(values(children).isEmpty());
        children = twoSteps.match(new ViewTarget("root", null, 0), null).expandAndMatch(ViewTarget.create(RatingBar.class, "", 1), null);
        assertEquals(List.of("open", "given"), values(children));

        // A view's id is the hidden string "" (ViewTreeNode.java:250): a step naming another id
        // selects nothing.
        assertTrue(batch(CandidateList.create(), change("k", 1, new JSONObject().put("class", bar).put("id", "bar")))
                .match(ViewTarget.create(RatingBar.class, "", 1), null).isEmpty());
    }

    @Test
    public void eachBatchIsAGenerationThatReplacesTheLast() throws Exception {
        String bar = RatingBar.class.getName();
        ViewTarget view = ViewTarget.create(RatingBar.class, "", 1);
        // Two changes on one path in a batch both hold.
        CandidateList list = batch(CandidateList.create(), change("k", 1, step(bar, 1)), change("k", 2, step(bar, 1)),
                change("k", 3, step(bar, 2)));
        assertEquals(List.of(1, 2), values(list.match(view, null)));
        assertEquals(List.of(3), values(list.match(ViewTarget.create(RatingBar.class, "", 2), null)));

        // The next batch replaces the path's items and drops the paths that it lacks.
        batch(list, change("k", 4, step(bar, 1)));
        assertEquals(List.of(4), values(list.match(view, null)));
        assertTrue(list.match(ViewTarget.create(RatingBar.class, "", 2), null).isEmpty());
        assertTrue(batch(list).isEmpty());
    }
}
