package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * One transaction that changes the store; it holds only if marked successful before it closes.
 */
public interface Accessor {
    void insert(List<EventRecord> records);

    void remove(List<JSONObject> records);

    int getCount();

    void markSuccessful();

    void close();
}
