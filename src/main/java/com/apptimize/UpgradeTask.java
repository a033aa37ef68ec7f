package com.apptimize;

/**
 * Opens the store's database, and so creates or upgrades it, off the caller's thread.
 */
class UpgradeTask extends ApptimizeTask {
    final EventStore store;

    UpgradeTask(EventStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        store.openDatabase();
    }
}
