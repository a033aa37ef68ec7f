package com.apptimize;

/**
 * The states of the SDK's metadata.
 */
enum MetadataFlag {
    FETCHING, DOWNLOADING, PROCESSING, OUTDATED, AVAILABLE
}
