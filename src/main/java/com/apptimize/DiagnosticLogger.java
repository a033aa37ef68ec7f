/*
 * Writes diagnostic entries as pretty-printed JSON lines appended to a file in the app's files
 * directory. Nothing is written unless Config.diagnosticLogging is set and enable() has been
 * called. init stores the collaborators and starts a repeating ReportTimerTask. The log methods
 * build JSON objects and pass them to writeEntry, which opens the file on first use, prefixes each
 * line with the session id and a running line counter, and flushes. flush records the current
 * session once and the metadata on every call, then flushes the tracker queue; all state is static
 * and shared by every caller.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosticLogger {

    /**
     * Decoded once at class load; members refer to entries by index, so reordering this array
     * changes what every call writes.
     */
    private static final String[] STRINGS = decodeAll(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", ""
    });

    static final String TAG = DiagnosticLogger.class.getSimpleName();

    /**
     * Supplies the session id that is read when the file is first opened.
     */
    private static SdkContext settingsStore = null;
    /**
     * Null until init runs, and writeEntry returns early while it is null, so entries logged
     * before init are dropped.
     */
    private static Context appContext = null;
    private static ExperimentManager stateProvider = null;
    private static Tracker pipeline = null;
    /**
     * Checked by every log method together with Config.diagnosticLogging; both must be true for
     * anything to be written.
     */
    static boolean enabled = false;
    /**
     * Set after flush has logged the session, so later flushes skip writing it again.
     */
    private static boolean started = false;
    static long idleTicks = 0;
    /**
     * Created by the first init and never replaced, so later init calls do not start a second
     * timer.
     */
    private static Timer timer = null;
    /**
     * Opened lazily by writeEntry and closed by disable; null means the next write tries to open
     * the file again.
     */
    private static OutputStreamWriter writer = null;
    /**
     * Counts written lines, not entries, and keeps rising across disable and reopen because
     * nothing resets it.
     */
    private static int sequence = 0;
    /**
     * Stays zero until the writer is opened and the id is read from settingsStore.
     */
    private static int sessionId = 0;

    private static String[] decodeAll(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        return decoded;
    }

    // XOR-decodes an obfuscated string constant with a rotating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 127;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning lets equal decoded constants share one instance.
        return new String(chars).intern();
    }

    /**
     * Does nothing when diagnostic logging is off at build level. Repeated calls replace the
     * stored collaborators but keep the existing timer, whose task first runs one second after the
     * first call and then every second.
     */
    public static void init(SdkContext _settingsStore, Context _appContext, ExperimentManager _stateProvider, Tracker _pipeline) {
        if (Config.diagnosticLogging) {
            DiagnosticLogger.settingsStore = _settingsStore;
            DiagnosticLogger.appContext = _appContext;
            DiagnosticLogger.stateProvider = _stateProvider;
            DiagnosticLogger.pipeline = _pipeline;
            if (timer == null) {
                timer = new Timer();
                timer.schedule(new ReportTimerTask(), 1000L, 1000L);
            }
        }
    }

    public static void enable() {
        enabled = true;
    }

    public static synchronized void disable() {
        // Logged before the flag is cleared, because logMessage drops everything once enabled is
        // false.
        logMessage(STRINGS[11]);
        enabled = false;
        if (writer != null) {
            try {
                // Close failures are ignored and the writer is cleared either way, so a later
                // enable and write reopens the file in append mode.
                writer.close();
            } catch (IOException ex) {
            }
            writer = null;
        }
    }

    public static void resetIdle() {
        idleTicks = 0;
    }

    /**
     * Requires init to have stored a state provider and tracker, since both are dereferenced
     * without a null check.
     */
    public static void flush() {
        if (!Config.diagnosticLogging) return;
        if (!enabled) return;

        Log.i(TAG, STRINGS[21]);

        // If there is no session yet or its JSON fails, started stays false and the next flush
        // tries again.
        if (!started) {
            SessionData session = stateProvider.getCurrentSession();
            if (session != null) {
                try {
                    logValue(STRINGS[20], session.toJson());
                    started = true;
                } catch (JSONException ex) {
                }
            }
        }

        // Metadata is written on every flush, unlike the session.
        MetadataSnapshot metadata = stateProvider.getMetadata();
        if (metadata != null) {
            logValue(STRINGS[22], metadata.toJson());
        }

        pipeline.getQueue().flush();
    }

    public static void logValue(String key, Object value) {
        logEvent(key, value, null, null);
    }

    public static void logValueWithStack(String key, Object value) {
        logEventWithStack(key, value, null, null);
    }

    /**
     * A null value is logged as a fixed placeholder, and a value whose text contains either of two
     * fixed markers is dropped without writing. Each non-null element of values is stored under a
     * key derived from its position, so values {a, null, c} yields entries for positions 0 and 2
     * only.
     */
    public static void logEvent(String key, Object value, Object detail, Object[] values) {
        if (!Config.diagnosticLogging) return;
        if (!enabled) return;

        String str = (value == null) ? STRINGS[18] : value.toString();
        if (str.contains(STRINGS[17]) || str.contains(STRINGS[19])) return;
        try {
            JSONObject obj = new JSONObject()
                    .put(key, str);
            if (detail != null) {
                obj.put("", detail.toString());
            }
            if (values != null) {
                for (int i = 0; i < values.length; ++i) {
                    if (values[i] != null) {
                        obj.put("" + i, values[i].toString());
                    }
                }
            }
            writeEntry("", obj);
        } catch (JSONException ex) {
            writeEntry("", new JSONObject());
        }
    }

    /**
     * Applies the same placeholder and marker filtering as logEvent, and also adds the calling
     * thread's stack trace as text.
     */
    public static void logEventWithStack(String key, Object value, Object detail, Object[] values) {
        if (!Config.diagnosticLogging) return;
        if (!enabled) return;

        String str = (value == null) ? STRINGS[24] : value.toString();
        if (str.contains(STRINGS[23]) || str.contains(STRINGS[25])) return;
        try {
            JSONObject obj = new JSONObject()
                    .put(key, str)
                    .put(STRINGS[26], Arrays.toString(Thread.currentThread().getStackTrace()));
            if (detail != null) {
                obj.put("", detail.toString());
            }
            if (values != null) {
                for (int i = 0; i < values.length; ++i) {
                    if (values[i] != null) {
                        obj.put("" + i, values[i].toString());
                    }
                }
            }
            writeEntry("", obj);
        } catch (JSONException ex) {
            writeEntry("", new JSONObject());
        }
    }

    /**
     * Records the message together with the current stack trace; unlike logEvent it applies no
     * placeholder or marker filtering.
     */
    public static void logMessage(String message) {
        if (!Config.diagnosticLogging) return;
        if (!enabled) return;

        try {
            JSONObject obj = new JSONObject()
                    .put(STRINGS[13], message)
                    .put(STRINGS[12], Arrays.toString(Thread.currentThread().getStackTrace()));

            writeEntry("", obj);
        } catch (JSONException ex) {
            writeEntry("", new JSONObject());
        }
    }

    /**
     * Each item contributes its own toJson output to one array, which is written together with the
     * name and the stack trace.
     */
    public static void logList(String name, List<LoggableItem> items) {
        if (!Config.diagnosticLogging) return;
        if (!enabled) return;

        try {
            JSONArray json = new JSONArray();
            for (LoggableItem item : items) {
                json.put(item.toJson());
            }

            JSONObject obj = new JSONObject()
                    .put(STRINGS[16], name)
                    .put(STRINGS[15], Arrays.toString(Thread.currentThread().getStackTrace()))
                    .put(STRINGS[14], json);
            writeEntry("", obj);
        } catch (JSONException ex) {
            writeEntry("", new JSONObject());
        }
    }

    /**
     * Synchronized with disable, so a write cannot run while the writer is being closed. The lock
     * is reentrant, which lets the nested logMessage call below re-enter this method.
     */
    public static synchronized void writeEntry(String type, JSONObject data) {
        if (!Config.diagnosticLogging) return;
        if (!enabled) return;

        if (appContext == null) return;

        String prefix = "" + type + sessionId + "" + sequence + "";
        if (writer == null) {
            // Opens the file in append mode, so entries from earlier runs are kept. On failure the
            // error is logged and writer stays null, so every later call retries the open.
            try {
                DebugLogger.logInfoLocal(TAG, STRINGS[4] + appContext.getFilesDir().getAbsolutePath());
                File file = new File(appContext.getFilesDir().getAbsolutePath(), STRINGS[2]);
                writer = new OutputStreamWriter(new FileOutputStream(file, true), STRINGS[9]);
                System.out.println(STRINGS[3] + writer + STRINGS[0] + file);
                // The session id is read before the nested logMessage. That message therefore
                // finds an open writer and lands in the file ahead of the entry that triggered the
                // open.
                sessionId = settingsStore.getState().getSessionId();
                logMessage(STRINGS[6] + sessionId);
            } catch (Exception e) {
                DebugLogger.logError(TAG, STRINGS[5], e);
            }
        }
        if (writer != null) {
            try {
                // An indent of 4 spreads one entry over many lines, and each line is written
                // separately with its own prefix.
                String str = data.toString(4);
                String parts[] = str.split(STRINGS[1]);
                for (int i = 0; i < parts.length; ++i) {
                    String line = "" + type + sessionId + "" + sequence + STRINGS[8] + parts[i];
                    // Advances once per line, so an entry printed as 5 lines uses up 5 sequence
                    // numbers.
                    ++sequence;
                    if (writer != null) {
                        try {
                            writer.write(line + "\n");
                        } catch (Exception e) {
                        }
                    }
                }
                try {
                    // Flushed after every entry so the file stays current even if the process
                    // stops.
                    writer.flush();
                } catch (Exception e) {
                }
            } catch (JSONException ex) {
                DebugLogger.logError(TAG, STRINGS[7] + type + STRINGS[10] + data, ex);
            }
        }

        if (type.startsWith("")) {
            started = true;
        }

        if (!type.startsWith("")) {
            resetIdle();
        }
    }
}
