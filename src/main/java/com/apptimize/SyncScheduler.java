/*
 * Runs the uploads of the registered parts and sends results to the servers. syncNow makes a
 * thread that runs sync over every registered part and hands over to EnvironmentGatedTask.
 * scheduleSync sets up a single delayed syncNow on the main looper, however often it is called in
 * the meantime. The scheduled and shutdown flags are guarded by the instance lock, and after
 * shutdown neither entry point does anything. upload builds one JSON body and posts it through the
 * API client.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs the SDK's data with its servers: each registered part uploads what it holds, on a
 * thread of its own, now or once after a delay however often that is asked for.
 */
class SyncScheduler {
    private static final String TAG = SyncScheduler.class.getSimpleName();
    /**
     * 30000 ms, that is 30 seconds between the first scheduleSync call and the sync it sets off.
     */
    static final long SYNC_DELAY_MS = 30000;

    /**
     * A new thread replaces this one on each syncNow; syncNow itself does not start it.
     */
    Thread syncThread;
    private final SdkContext context;
    private final ApiClient apiClient;
    /**
     * The list is copy-on-write, so register can run while sync iterates; a loop that is already
     * running keeps the list as it was when the loop began.
     */
    private final List<ExperimentLifecycle> parts = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean scheduled;
    private boolean shutdown;

    SyncScheduler(SdkContext context, ApiClient apiClient) {
        this.context = context;
        this.apiClient = apiClient;
    }

    void register(ExperimentLifecycle part) {
        parts.add(part);
    }

    synchronized void syncNow() {
        if (shutdown) {
            return;
        }
        syncThread = new Thread(this::sync, TAG);
        // The check that the shutdown flag is off happens under the lock, before this hand-over.
        new EnvironmentGatedTask(this, context).run();
    }

    synchronized void scheduleSync() {
        if (shutdown || scheduled) {
            return;
        }
        // Only one delayed call waits at a time: calls at 0 s, 10 s and 20 s give a single syncNow
        // at 30 s.
        scheduled = true;
        handler.postDelayed(() -> {
            // The flag is cleared under the lock before syncing, so a scheduleSync made during or
            // after this sync can queue the next one.
            synchronized (this) {
                scheduled = false;
            }
            syncNow();
        }, SYNC_DELAY_MS);
    }

    private void sync() {
        // A part that throws a RuntimeException is logged and told onSyncCancelled, and the loop
        // moves on, so one failing part does not stop the others.
        for (ExperimentLifecycle part : parts) {
            try {
                part.onSyncStarted();
                part.upload();
                part.onSyncCompleted();
            } catch (RuntimeException e) {
                DebugLogger.logException(TAG, "A sync failed", e);
                part.onSyncCancelled();
            }
        }
    }

    // Uploads the results to the session's data sinks; the connection that their response came on, or null.
    HttpURLConnection upload(List<String> sinkNames, SessionData session, MetadataResponse results,
                             Map<String, Object> userAttributes, Map<String, Object> appAttributes, long snapshotVersion,
                             List<JSONObject> events, MetadataSnapshot metadata) {
        JSONObject body;
        try {
            // A null metadata makes put leave the metadata key out of the body.
            body = new JSONObject().put("session", session.toJson()).put("results", results.toJson())
                    .put("userAttributes", new JSONObject(userAttributes)).put("appAttributes", new JSONObject(appAttributes))
                    .put("events", new JSONArray(events)).put("metadata", metadata == null ? null : metadata.toJson());
        } catch (JSONException e) {
            DebugLogger.logException(TAG, "The results cannot be written", e);
            // When the body cannot be built, nothing is sent and the result is null.
            return null;
        }
        // Sink names are joined by commas, so ["a", "b"] gives "/results?sinks=a,b"; the snapshot
        // version goes as a string.
        return apiClient.requestConnection("/results?sinks=" + String.join(",", sinkNames),
                String.valueOf(snapshotVersion), body, new UploadListener());
    }

    synchronized void shutdown() {
        shutdown = true;
        // Drops the pending delayed sync. The scheduled flag stays set, but the shutdown flag
        // already blocks both entry points.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Only logs the outcome; onNotModified does nothing.
     */
    private static class UploadListener implements ConnectionListener {
        @Override
        public void onResponse(byte[] response, HttpURLConnection connection) {
            DebugLogger.logDebug(TAG, "Results uploaded");
        }

        @Override
        public void onNotModified() {
        }

        @Override
        public void onFailure(HttpURLConnection connection) {
            DebugLogger.logWarning(TAG, "The results upload failed");
        }

        @Override
        public void onUnavailable() {
            DebugLogger.logDebug(TAG, "Offline: the results wait");
        }
    }
}
