package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Downloads the metadata: counts the requests under way, keeps the newest response and
 * how the last request ended.
 */
class UploadManager {
    static final String TAG = UploadManager.class.getSimpleName();

    int pending;
    boolean lastSucceeded;
    JSONObject metadata;
    String urlsHash;

    synchronized void beforeRequest() {
        pending++;
    }

    void handleUploadResponse(JSONObject data, HttpURLConnection connection, String urlsHash) {
        synchronized (this) {
            this.metadata = data;
            this.urlsHash = urlsHash;
        }
        completeUpload(true);
    }

    synchronized void completeUpload(boolean succeeded) {
        pending--;
        lastSucceeded = succeeded;
    }
}
