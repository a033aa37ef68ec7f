package com.apptimize;

/**
 * Takes the experiment manager's metadata callbacks.
 */
interface MetadataRegistrar {
    void register(MetadataCallbackAdapter callbacks);
}
