package com.apptimize;

import java.util.EnumSet;

/**
 * The SDK as set up: its experiment manager and the state of its metadata.
 */
class SdkState {
    private final ExperimentManager experiments;
    private final MetadataFetcher fetcher;

    SdkState(ExperimentManager experiments, MetadataFetcher fetcher) {
        this.experiments = experiments;
        this.fetcher = fetcher;
    }

    static SdkState getInstance() {
        return Apptimize.core;
    }

    ExperimentManager getExperiments() {
        return experiments;
    }

    EnumSet<MetadataFlag> getMetadataFlags() {
        return fetcher.getFlags();
    }
}
