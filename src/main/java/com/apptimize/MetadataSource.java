/*
 * Keeps one SessionData in memory, backed by a JSON file of the form {"session": ...}. The first
 * get lazily reads the file, and every set writes it back at once.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A session kept in a file of its own, so that a later start reads it back: the stored session
 * of the app, or the metadata last downloaded.
 */
class MetadataSource {
    private static final String TAG = MetadataSource.class.getSimpleName();

    private final File file;
    private final SdkContext context;
    private SessionData sessionData;
    /**
     * Set by the first read or by any write. A failed read still counts, so the file is never read
     * again.
     */
    private boolean loaded;

    MetadataSource(File file, SdkContext context) {
        this.file = file;
        this.context = context;
    }

    synchronized SessionData getSessionData() {
        if (!loaded) {
            loaded = true;
            load();
        }
        return sessionData;
    }

    synchronized void setSessionData(SessionData sessionData) {
        // Marking loaded here means a later get never replaces this value with the file's
        // contents.
        loaded = true;
        this.sessionData = sessionData;
        write();
    }

    // Keeps downloaded metadata as a session of its own.
    void save(ViewEvent event, String urlsHash, String header, MetadataSaveCallback callback) {
        // The downloaded event is stored with no enrolled tests, user or event name, versioned by
        // the event itself, before the callback runs.
        setSessionData(new SessionData(event, Collections.<Long>emptySet(), null, null, event.getVersion(), null, null));
        callback.onSaved();
    }

    // Forgets what is kept, so that it is downloaded again.
    synchronized void reset() {
        setSessionData(null);
    }

    private void load() {
        if (!file.isFile()) {
            return;
        }
        // StrictMode allows disk reads on this thread only during the read, and the previous
        // policy is restored in finally.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            JSONObject session = json.optJSONObject("session");
            sessionData = session == null ? null : SessionData.fromJson(session, context);
        } catch (IOException | JSONException | EvaluationException e) {
            DebugLogger.logError(TAG, "Cannot read " + file, e);
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    private void write() {
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            // A null session leaves the key out and writes {}, which load reads back as no
            // session.
            JSONObject json = new JSONObject().put("session", sessionData == null ? null : sessionData.toJson());
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            DebugLogger.logError(TAG, "Cannot write " + file, e);
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
