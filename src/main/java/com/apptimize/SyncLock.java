package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * The records that wait for the store, and the lock around the store's work. Records go to
 * the store in the background when a send is asked for, or at once with persist().
 */
class SyncLock implements StatePersister {
    private final StorageProvider storage;
    private final SdkContext env;
    private final TaskQueue queue = new TaskQueue(ThreadPools.executor);
    final List<EventRecord> pending = new ArrayList<>();
    // How many of the pending records an open accessor holds.
    private int written;

    SyncLock(StorageProvider storage, SdkContext env) {
        this.storage = storage;
        this.env = env;
    }

    synchronized void add(EventRecord record) {
        pending.add(record);
    }

    synchronized int size() {
        return pending.size();
    }

    void scheduleSend() {
        queue.post(new PersisterFlushTask(env, this));
    }

    void shutdown() {
        scheduleSend();
    }

    synchronized void flushTo(Accessor accessor) {
        accessor.insert(pending);
        written = pending.size();
    }

    synchronized void onCommit() {
        pending.subList(0, written).clear();
        written = 0;
    }

    @Override
    public synchronized void persist() {
        if (pending.isEmpty()) {
            return;
        }
        Accessor accessor = storage.getStorage().createAccessor();
        boolean success = false;
        try {
            flushTo(accessor);
            accessor.markSuccessful();
            success = true;
        } finally {
            accessor.close();
            if (success) {
                onCommit();
            }
        }
    }
}
