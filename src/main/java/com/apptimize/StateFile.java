/*
 * Keeps named JSON values in one file. register adds a value and fills it at once from what the
 * file holds under its name. persist rebuilds the whole file from every non-transient value in the
 * list. Both are synchronized on the instance, so registrations and writes do not interleave, and
 * a failed read falls back to an empty object.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps named state values in one JSON file, by name: a value is read back when it is
 * registered and written with the others on persist. Transient values are not kept.
 */
class StateFile implements StatePersister {
    private static final String TAG = StateFile.class.getSimpleName();

    private final File file;
    private final List<StateValue<JSONObject>> values = new ArrayList<>();

    StateFile(File file) {
        this.file = file;
    }

    synchronized void register(StateValue<JSONObject> value) {
        values.add(value);
        // The whole file is read again for each registration; a name that is missing, or whose
        // value is not an object, gives null.
        value.setResult(read().optJSONObject(value.getName()));
    }

    @Override
    public synchronized void persist() {
        JSONObject json = new JSONObject();
        // Disk writes are allowed on this thread only until the finally block puts back the old
        // policy.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        // The stream truncates the file, so each persist replaces it with just the current values.
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (StateValue<JSONObject> value : values) {
                if (!value.isTransient()) {
                    // A null value makes put leave the name out of the file.
                    json.put(value.getName(), value.getValue());
                }
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            DebugLogger.logError(TAG, "Cannot write " + file, e);
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    private JSONObject read() {
        // With no file, the result is an empty object rather than an error.
        if (!file.isFile()) {
            return new JSONObject();
        }
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            DebugLogger.logError(TAG, "Cannot read " + file, e);
            return new JSONObject();
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
