/*
 * Wraps one SQLite transaction: the constructor begins it, every query runs through EventStore on
 * that same database, markSuccessful marks the work to be kept, and close ends the transaction.
 */
package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

/**
 * One transaction on the store's database, through the store's own queries.
 */
class Session implements Accessor {
    private final EventStore store;
    private final SQLiteDatabase db;

    Session(EventStore store, SQLiteDatabase db) {
        this.store = store;
        this.db = db;
        // The transaction opens here, so every Session must reach close, or the database stays
        // inside the transaction.
        db.beginTransaction();
    }

    List<JSONObject> readAll() {
        return store.loadEvents(db);
    }

    // The newest record, which tells where the numbering stands.
    JSONObject getInfo() {
        return store.loadConfig(db);
    }

    @Override
    public int getCount() {
        return store.countEvents(db);
    }

    @Override
    public void insert(List<EventRecord> records) {
        store.insertEvents(db, records);
    }

    @Override
    public void remove(List<JSONObject> records) {
        store.deleteEvents(db, records);
    }

    @Override
    public void markSuccessful() {
        db.setTransactionSuccessful();
    }

    @Override
    public void close() {
        // Ends the transaction: changes persist only if markSuccessful ran first, and otherwise
        // they roll back.
        db.endTransaction();
    }
}
