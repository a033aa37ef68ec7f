package com.apptimize;

import java.util.EnumSet;

/**
 * The SDK as set up: its experiment manager and the state of its metadata.
 */
class SdkState {
    private final ExperimentManager experiments;
    private EnumSet<MetadataFlag> metadataFlags = EnumSet.noneOf(MetadataFlag.class);

    SdkState(ExperimentManager experiments) {
        this.experiments = experiments;
    }

    static SdkState getInstance() {
        return Apptimize.core;
    }

    ExperimentManager getExperiments() {
        return experiments;
    }

    synchronized EnumSet<MetadataFlag> getMetadataFlags() {
        return EnumSet.copyOf(metadataFlags);
    }

    synchronized void setMetadataFlags(EnumSet<MetadataFlag> flags) {
        metadataFlags = EnumSet.copyOf(flags);
    }
}
