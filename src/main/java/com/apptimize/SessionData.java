/*
 * Holds one stored session as an immutable value and moves it to and from JSON. The with methods
 * build a changed copy instead of altering the instance. toJson writes the keys that fromJson
 * reads back, so a session survives a round trip through storage. fromJson also needs the SDK
 * context to rebuild the metadata.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A session as the SDK stores it: the metadata it holds, the tests the user is enrolled in
 * on request, the user it was made for, and the event that made it.
 */
public class SessionData {
    private final ExperimentData experimentData;
    private final Set<Long> enrolledTestIds;
    private final String userId;
    private final Map<String, Object> userAttributes;
    private final long metadataVersion;
    private final String eventName;
    private final String category;

    SessionData(ExperimentData experimentData, Set<Long> enrolledTestIds, String userId,
                Map<String, Object> userAttributes, long metadataVersion, String eventName, String category) {
        this.experimentData = experimentData;
        // The ids are copied into an unmodifiable set, so later changes to the caller's set do not
        // reach this session; a null set throws here.
        this.enrolledTestIds = Collections.unmodifiableSet(new HashSet<>(enrolledTestIds));
        this.userId = userId;
        // A null map becomes the empty map, so toJson always has an object to write; a map that is
        // given is kept as passed, not copied.
        this.userAttributes = userAttributes == null ? Collections.<String, Object>emptyMap() : userAttributes;
        this.metadataVersion = metadataVersion;
        this.eventName = eventName;
        this.category = category;
    }

    public ExperimentData getExperimentData() {
        return experimentData;
    }

    public Set<Long> getEnrolledTestIds() {
        // Returns a fresh, changeable copy on each call; changing it leaves the session alone.
        return new HashSet<>(enrolledTestIds);
    }

    public String getUserId() {
        return userId;
    }

    public Map<String, Object> getUserAttributes() {
        return userAttributes;
    }

    public long getMetadataVersion() {
        return metadataVersion;
    }

    public String getEventName() {
        return eventName;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Builds a new session with only the test ids replaced; this one stays as it is, and its other
     * fields are shared with the copy.
     */
    public SessionData withEnrolledTests(Set<Long> testIds) {
        return new SessionData(experimentData, testIds, userId, userAttributes, metadataVersion, eventName, category);
    }

    public SessionData withUserContext(String userId, Map<String, Object> userAttributes) {
        // The enrolled ids pass through the constructor again, so the copy gets its own
        // unmodifiable set.
        return new SessionData(experimentData, enrolledTestIds, userId, userAttributes, metadataVersion, eventName, category);
    }

    public JSONObject toJson() throws JSONException {
        // A null userId, eventName or category makes put drop that key, and fromJson's optString
        // then reads it back as null.
        return new JSONObject()
                .put("metadata", experimentData.toJson())
                .put("enrolledTestIds", new JSONArray(enrolledTestIds))
                .put("userId", userId)
                .put("userAttributes", new JSONObject(userAttributes))
                .put("metadataVersion", metadataVersion)
                .put("eventName", eventName)
                .put("category", category);
    }

    public static SessionData fromJson(JSONObject json, SdkContext context) throws JSONException, EvaluationException {
        Set<Long> enrolled = new HashSet<>();
        // enrolledTestIds and metadataVersion are required, because getJSONArray and getLong throw
        // JSONException when they are missing.
        JSONArray ids = json.getJSONArray("enrolledTestIds");
        for (int i = 0; i < ids.length(); i++) {
            enrolled.add(ids.getLong(i));
        }
        Map<String, Object> attributes = new HashMap<>();
        JSONObject attributesJson = json.optJSONObject("userAttributes");
        // With no userAttributes object the iterator stays null and the loop never runs, which
        // gives an empty map.
        for (Iterator<String> keys = attributesJson == null ? null : attributesJson.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            attributes.put(key, attributesJson.get(key));
        }
        // The metadata object is parsed by ViewEvent.fromJson with the context, and that parse can
        // throw EvaluationException.
        return new SessionData(ViewEvent.fromJson(json.getJSONObject("metadata"), context), enrolled,
                json.optString("userId", null), attributes, json.getLong("metadataVersion"),
                json.optString("eventName", null), json.optString("category", null));
    }
}
