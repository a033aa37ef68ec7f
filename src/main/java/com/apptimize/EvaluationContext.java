/*
 * Holds everything a condition is evaluated against. The public constructor stores each part as
 * given. The package constructor builds a context from a user's id pair and attribute map. In that
 * form, the provider and the attribute map read the same userAttributes map, and feature flags and
 * data sets are empty. Maps are stored and returned as passed, without copying, so callers share
 * them.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * What conditions are matched against: the user's custom attributes, the app's attributes,
 * the bindings of key placeholders, feature flags, data sets, the configuration and the
 * metadata version.
 */
public class EvaluationContext {
    private final AttributeProvider attributeProvider;
    private final Map<String, Object> attributes;
    private final Map<String, Object> bindings;
    private final Map<String, Boolean> featureFlags;
    private final Map<String, Set<String>> dataSets;
    private final Configuration configuration;
    private final int version;

    public EvaluationContext(AttributeProvider attributeProvider, Map<String, Object> attributes,
                             Map<String, Object> bindings, Map<String, Boolean> featureFlags,
                             Map<String, Set<String>> dataSets, Configuration configuration, int version) {
        this.attributeProvider = attributeProvider;
        this.attributes = attributes;
        this.bindings = bindings;
        this.featureFlags = featureFlags;
        this.dataSets = dataSets;
        this.configuration = configuration;
        this.version = version;
    }

    // The live editor's context: the user's ids as key bindings, their attributes, and the
    // configuration of the SDK's environment.
    EvaluationContext(String userId, String anonymousId, final Map<String, Object> userAttributes, Set<String> groupIds,
                      MetadataSnapshot metadata, Configuration configuration, int version) {
        this(new AttributeProvider() {
            // hasAttribute checks only the key, so an attribute mapped to null still counts as
            // present.
            public boolean hasAttribute(String key) {
                return userAttributes.containsKey(key);
            }

            public Object getAttribute(String key) {
                return userAttributes.get(key);
            }
        }, userAttributes, bindings(userId, anonymousId), Collections.<String, Boolean>emptyMap(),
                Collections.<String, Set<String>>emptyMap(), configuration, version);
    }

    /**
     * Both keys are always put, even when an id is null, so a lookup can tell a null id from an
     * unknown key.
     */
    private static Map<String, Object> bindings(String userId, String anonymousId) {
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("userId", userId);
        bindings.put("anonymousId", anonymousId);
        return bindings;
    }

    public AttributeProvider getAttributeProvider() {
        return attributeProvider;
    }

    Map<String, Object> getAttributes() {
        return attributes;
    }

    public Map<String, Object> getBindings() {
        return bindings;
    }

    Map<String, Boolean> getFeatureFlags() {
        return featureFlags;
    }

    Map<String, Set<String>> getDataSets() {
        return dataSets;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public int getVersion() {
        return version;
    }
}
