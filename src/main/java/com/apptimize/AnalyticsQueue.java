package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Takes the records to send and the answers of their upload, in order, on its own thread.
 */
interface AnalyticsQueue {
    void close();

    boolean isClosed();

    void flush();

    void releaseFlush();

    void submitId(String id);

    void submitItem(BaseBuilder<?, ?> item, SendMode mode);

    void submitResponse(List<JSONObject> batch, HttpURLConnection connection);

    void start();

    void submitJobs(Set<EventPayload> jobs);
}
