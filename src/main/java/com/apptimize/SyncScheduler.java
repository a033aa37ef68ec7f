package com.apptimize;

/**
 * Starts the sync of the SDK's data with its servers; here only what its task reads.
 */
class SyncScheduler {
    Thread task;
}
