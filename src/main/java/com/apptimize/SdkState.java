package com.apptimize;

import java.util.EnumSet;

/**
 * The SDK as set up: its experiment manager, the live-editor link, the values handed to the
 * app's variables, and the state of its metadata.
 */
class SdkState {
    private final ExperimentManager experiments;
    private final MetadataFetcher fetcher;
    private final SessionManager sessionManager;
    private final ResourceManager resourceManager = new ResourceManager();

    SdkState(ExperimentManager experiments, MetadataFetcher fetcher, SessionManager sessionManager) {
        this.experiments = experiments;
        this.fetcher = fetcher;
        this.sessionManager = sessionManager;
    }

    static SdkState getInstance() {
        return Apptimize.core;
    }

    ExperimentManager getExperiments() {
        return experiments;
    }

    // The live-editor link; null where the setup named no editor.
    SessionManager getSessionManager() {
        return sessionManager;
    }

    ResourceManager getResourceManager() {
        return resourceManager;
    }

    EnumSet<MetadataFlag> getMetadataFlags() {
        return fetcher.getFlags();
    }

    void setCustomerUserId(String customerUserId) {
        experiments.setCustomerUserId(customerUserId);
    }

    // An attribute of any kind, by name.
    Object getAttributeValue(String name) {
        return experiments.getAllAttributes().get(name);
    }

    // The image cache, the change pipeline and the editor screen (null without the live-editor link) that the setup started.
    ImageCache images;
    Pipeline pipeline;
    ActivityMonitor monitor;
}
