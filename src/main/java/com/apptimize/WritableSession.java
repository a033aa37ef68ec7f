package com.apptimize;

/**
 * A session that opens the database for writing, creating it if it is not there yet.
 */
class WritableSession extends Session {
    WritableSession(EventStore store) {
        super(store, store.openDatabase());
    }
}
