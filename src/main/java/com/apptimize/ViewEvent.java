package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The metadata document: its tests with their variants, the instant updates and winners,
 * the data sinks, the records, the properties and the configuration.
 */
public class ViewEvent extends SessionEnrollments {
    static final String TAG = ViewEvent.class.getSimpleName();

    private final JSONObject json;
    private final int version;
    private final List<String> dataSinkNames = new ArrayList<>();
    private final List<FrameVisitable> tests = new ArrayList<>();
    private final List<NetworkEvent> networkEvents = new ArrayList<>();
    private final List<PendingRecord> records = new ArrayList<>();

    private ViewEvent(JSONObject json, SdkContext context) throws JSONException {
        super("metadata", Node.parseAll(json.optJSONArray("nodes")));
        this.json = json;
        version = json.getInt("version");
        JSONArray array = json.optJSONArray("dataSinks");
        for (int i = 0; array != null && i < array.length(); i++) {
            dataSinkNames.add(array.getString(i));
        }
        array = json.optJSONArray("tests");
        for (int i = 0; array != null && i < array.length(); i++) {
            tests.add(FrameVisitable.fromJson(array.getJSONObject(i), context));
        }
        array = json.optJSONArray("variables");
        for (int i = 0; array != null && i < array.length(); i++) {
            networkEvents.add(NetworkEvent.fromJson(array.getJSONObject(i)));
        }
        array = json.optJSONArray("records");
        for (int i = 0; array != null && i < array.length(); i++) {
            records.add(new PendingRecord(array.getJSONObject(i)));
        }
    }

    // A condition's key may fail to resolve while the metadata is read.
    public static ViewEvent fromJson(JSONObject json, SdkContext context) throws JSONException, EvaluationException {
        return new ViewEvent(json, context);
    }

    public static ViewEvent parse(String json, SdkContext context) throws JSONException {
        return new ViewEvent(new JSONObject(json), context);
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public List<String> getDataSinkNames() {
        return dataSinkNames;
    }

    // The visual changes of every variant: the handler chain loads their images before any is
    // enrolled in (the enrolled variants' changes are the snapshot's active tests).
    @Override
    public List<LoggableItem> getItems() {
        List<LoggableItem> items = new ArrayList<>();
        for (FrameVisitable test : tests) {
            for (ImageVisitable variant : test.variants) {
                items.addAll(variant.getChanges());
            }
        }
        return items;
    }

    @Override
    public List<Node> getChildren() {
        List<Node> children = new ArrayList<Node>(tests);
        children.addAll(networkEvents);
        children.addAll(super.getChildren());
        return children;
    }

    List<FrameVisitable> getTests() {
        return tests;
    }

    // The variant of the test that the user is enrolled in, or null.
    public ImageVisitable getVariant(long testId) {
        for (FrameVisitable test : tests) {
            if (test.id == testId) {
                return test.getEnrolledVariant();
            }
        }
        return null;
    }

    public List<ImageVisitable> getEnrolledVariants() {
        List<ImageVisitable> variants = new ArrayList<>();
        for (FrameVisitable test : tests) {
            if (test.getEnrolledVariant() != null) {
                variants.add(test.getEnrolledVariant());
            }
        }
        return variants;
    }

    public List<NetworkEvent> getNetworkEvents() {
        return networkEvents;
    }

    public List<PendingRecord> getRecords() {
        return records;
    }

    public Map<String, Object> getProperties() {
        Map<String, Object> properties = new HashMap<>();
        JSONObject object = json.optJSONObject("properties");
        for (Iterator<String> keys = object == null ? null : object.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            properties.put(key, object.opt(key));
        }
        return properties;
    }

    // The SDK configuration that the metadata carries.
    public JSONObject getData() {
        JSONObject config = json.optJSONObject("config");
        return config == null ? new JSONObject() : config;
    }

    /**
     * Enrolls the user in each test: a forced test in its first variant, any other in the
     * first variant whose conditions match the context.
     */
    void enroll(EvaluationContext context, Set<Long> forced, long now) {
        for (FrameVisitable test : tests) {
            test.enroll(context, forced.contains(test.id), now);
        }
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject out = new JSONObject(json.toString());
        out.put("tests", toJsonArray(tests));
        out.put("variables", toJsonArray(networkEvents));
        return out;
    }

    @Override
    public boolean accept(EventVisitor visitor) {
        return visitor.visit(this);
    }
}
