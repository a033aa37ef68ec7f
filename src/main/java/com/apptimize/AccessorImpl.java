/*
 * A writable session on the given event store, adding nothing of its own.
 */
package com.apptimize;

class AccessorImpl extends WritableSession {
    AccessorImpl(EventStore store) {
        super(store);
    }
}
