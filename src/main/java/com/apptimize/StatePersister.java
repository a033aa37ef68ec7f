/*
 * One call, persist, that writes held state out: StateFile writes its values to its file, and
 * SyncLock writes its pending records to storage.
 */
package com.apptimize;

interface StatePersister {
    void persist();
}
