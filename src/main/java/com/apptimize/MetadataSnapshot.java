package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * The metadata of a session as it applies to the user: the variant enrolled in each test, the
 * variables that those variants, the instant updates and the winners give, and the active
 * visual changes.
 */
public class MetadataSnapshot {
    private final SessionData sessionData;
    private final Map<String, Variable> variables = new LinkedHashMap<>();
    private final Map<String, Long> variableTestIds = new HashMap<>();
    private final Map<String, Variable> instantUpdates = new LinkedHashMap<>();
    private final Set<Long> testIds = new HashSet<>();
    // The variant enrolled in each test as this snapshot was made: enrolling changes the event in place.
    private final Map<Long, Long> variantIds = new HashMap<>();
    private final List<LoggableItem> activeTests = new ArrayList<>();

    /**
     * Enrolls the session's user, as the context describes them, and collects what applies.
     */
    MetadataSnapshot(SessionData sessionData, EvaluationContext context) {
        this.sessionData = sessionData;
        if (!(sessionData.getExperimentData() instanceof ViewEvent)) {
            return;
        }
        ViewEvent event = (ViewEvent) sessionData.getExperimentData();
        event.enroll(context, sessionData.getEnrolledTestIds(), System.currentTimeMillis());
        for (FrameVisitable test : event.getTests()) {
            testIds.add(test.id);
        }
        for (ImageVisitable variant : event.getEnrolledVariants()) {
            variantIds.put(variant.getTestId(), variant.getVariantId());
            for (Variable variable : variant.getVariables().values()) {
                variables.put(variable.getName(), variable);
                variableTestIds.put(variable.getName(), variant.getTestId());
            }
            activeTests.addAll(variant.getChanges());
        }
        for (NetworkEvent entry : event.getNetworkEvents()) {
            instantUpdates.put(entry.getName(), (Variable) entry.getExperiments().get(0));
        }
    }

    public SessionData getSessionData() {
        return sessionData;
    }

    // Test variables of the enrolled variants, by name.
    public Map<String, Variable> getVariables() {
        return variables;
    }

    public Map<String, Long> getVariableTestIds() {
        return variableTestIds;
    }

    // The instant updates' and winners' values, by variable name.
    public Map<String, Variable> getInstantUpdates() {
        return instantUpdates;
    }

    public Set<Long> getTestIds() {
        return testIds;
    }

    // The enrolled variants of the given tests.
    public List<ImageVisitable> getVariants(Collection<Long> ids) {
        List<ImageVisitable> variants = new ArrayList<>();
        ViewEvent event = (ViewEvent) sessionData.getExperimentData();
        for (Long id : ids) {
            ImageVisitable variant = event.getVariant(id);
            if (variant != null) {
                variants.add(variant);
            }
        }
        return variants;
    }

    // The visual changes of the enrolled variants.
    public List<LoggableItem> getActiveTests() {
        return activeTests;
    }

    /**
     * Tells the listener of each variant that the new snapshot enrolls the user in and the old
     * one (if any) did not.
     */
    static void notifyChanges(MetadataSnapshot oldSnapshot, MetadataSnapshot newSnapshot, SnapshotSwapListener listener) {
        if (newSnapshot == null) {
            return;
        }
        for (ImageVisitable variant : newSnapshot.getVariants(newSnapshot.getTestIds())) {
            Long old = oldSnapshot == null ? null : oldSnapshot.variantIds.get(variant.getTestId());
            if (old == null || old != variant.getVariantId()) {
                listener.onEnrolled(variant);
            }
        }
    }

    public JSONObject toJson() {
        Map<String, Object> values = new HashMap<>();
        for (Variable variable : variables.values()) {
            values.put(variable.getName(), variable.getValue());
        }
        Map<String, Object> json = new HashMap<>();
        json.put("variables", new JSONObject(values));
        json.put("variableTestIds", new JSONObject(variableTestIds));
        json.put("instantUpdates", new ArrayList<>(instantUpdates.keySet()));
        json.put("testIds", new ArrayList<>(testIds));
        return new JSONObject(json);
    }
}
