package com.apptimize;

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
