package com.apptimize;

/**
 * A session on a database that is already there.
 */
class ReadOnlySession extends Session {
    ReadOnlySession(EventStore store) {
        super(store, store.getReadableDatabase());
    }
}
