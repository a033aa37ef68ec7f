/*
 * Decides, per device and process, whether local debug logging is on, and reports cached state
 * through the SDK's error reporter. The constructor may take an early exit that turns logging on
 * with no cache file. On its full path it finds the process name, loads the primary and fallback
 * cache entries through CacheFiles, and reads and deletes a per-process cache file. It then loads
 * two ID sets from PreferenceStore to set inTestSet and remoteOverride. After construction,
 * applyServerConfig can switch logging on, logWithLevel prefixes and forwards messages, and
 * flushPendingEvents reports what was found. Synchronized methods guard enabled, remoteOverride
 * and the preference reads and writes.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple class to store device state locally on disk.
 */
public class DeviceStateStore {

    private static final String TAG = DeviceStateStore.class.getSimpleName();
    /**
     * Stays empty unless multiprocess is set and a running process with this pid is found; while
     * empty, the name helpers choose their unsuffixed form.
     */
    private String processName = "";

    private final Context appContext;
    private final File cacheFile;
    private final boolean mainProcess;
    private final boolean inTestSet;
    /**
     * Non-null only when a device ID was recovered during construction; logWithLevel adds it to
     * the prefix and flushPendingEvents reports it.
     */
    private String cachedId = null;
    private boolean enabled = false;
    private boolean remoteOverride = false;

    /**
     * Each is null when CacheFiles finds no entry; flushPendingEvents sets primaryCache back to
     * null after reporting it, so it is reported at most once.
     */
    CacheEntry primaryCache = null;
    CacheEntry fallbackCache = null;

    /**
     * Each early return assigns cacheFile and inTestSet itself, because final fields must be set
     * on every path out of the constructor.
     */
    public DeviceStateStore(Context context, SdkContext sdkContext, boolean multiprocess, boolean mainProcessOnly) {
        appContext = context.getApplicationContext();
        mainProcess = mainProcessOnly;
        // When neither flag is set, logging is on and no cache file exists, so writeCacheFile
        // returns false.
        if (!mainProcessOnly && !multiprocess) {
            cacheFile = null;
            inTestSet = false;
            cachedId = null;
            remoteOverride = false;
            enabled = true;
            return;
        }
        if (Build.VERSION.SDK_INT < 19) {
            cacheFile = null;
            inTestSet = false;
            cachedId = null;
            remoteOverride = false;
            enabled = true;
            Apptimize.logMessage(STRINGS[35]);
            return;
        }
        // Any exception in this lookup leaves processName empty, including the
        // NullPointerException from iterating a null process list.
        if (multiprocess) {
            try {
                int pid = android.os.Process.myPid();
                ActivityManager manager = (ActivityManager) context.getSystemService(STRINGS[31]);
                for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                    if (processInfo.pid == pid) {
                        processName = processInfo.processName;
                        break;
                    }
                }
            } catch (Exception e) {
                // Ignored; the process name stays empty
            }
        }

        // This must run after the process lookup, because primaryCacheName depends on processName.
        primaryCache = CacheFiles.getCacheFile(context, sdkContext, primaryCacheName());
        if (primaryCache != null)
            DebugLogger.logDebugLocal(TAG, STRINGS[25] + primaryCache.getTimestamp().getTime() + " " + primaryCache.getTimestamp() + STRINGS[32] + primaryCache.getValue());
        fallbackCache = CacheFiles.getFallbackCacheFile(context, sdkContext, fallbackCacheName());
        if (fallbackCache != null)
            DebugLogger.logDebugLocal(TAG, STRINGS[28] + fallbackCache.getTimestamp().getTime() + " " + fallbackCache.getTimestamp());

        // Allow disk reads on this thread while the cache file is read.
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskReads();
        try {
            cacheFile = new File(context.getCacheDir(), cacheFileName());

            cachedId = readCacheFile();
        } finally {
            StrictMode.setThreadPolicy(old);
        }

        // The file is deleted after its ID is recorded, so the next start does not read the same
        // ID again.
        if (cachedId != null) {
            recordDeviceId();
            cacheFile.delete();
        }
        // A non-empty primary cache value whose first split piece matches the marker sets cachedId
        // and records the device ID.
        if (primaryCache != null && primaryCache.getValue() != null && primaryCache.getValue().length() > 0) {
            String[] splitEvent = primaryCache.getValue().split("");
            if (splitEvent.length > 0 && splitEvent[0].equals(STRINGS[30])) {
                cachedId = STRINGS[24];
                recordDeviceId();
            }
        }

        // Primary cache not written at least a minute after the fallback cache
        if (cachedId == null && primaryCache != null && fallbackCache != null
                && primaryCache.getTimestamp().getTime() < fallbackCache.getTimestamp().getTime() + 1000 * 60) {
            // This runs only when no ID was found earlier. For example, with the fallback written
            // at 100000 ms and the primary at 130000 ms, 130000 < 160000, so it fires; a primary
            // written at 170000 ms would not.
            cachedId = STRINGS[27];
            recordDeviceId();
        }

        Set<String> testIds = loadIdSet(STRINGS[26]);
        inTestSet = testIds.contains(Utils.defaultString());
        DebugLogger.logDebugLocal(TAG, STRINGS[29] + inTestSet + STRINGS[33] + testIds);
        Set<String> enabledIds = loadIdSet(STRINGS[34]);
        remoteOverride = enabledIds.contains(Utils.defaultString());
        // On this path logging starts off unless the stored enabled list holds this device's value
        // from Utils.defaultString().
        enabled = remoteOverride;
    }

    private String cacheFileName() {
        // Each name helper returns a fixed name when processName is empty and otherwise builds a
        // name that includes the process name, so separate processes keep separate caches.
        return processName.equals("") ? STRINGS[9] + Utils.defaultString() : STRINGS[10] + processName + "" + Utils.defaultString();
    }

    private String primaryCacheName() {
        return processName.equals("") ? STRINGS[41] : STRINGS[42] + processName;
    }

    private String legacyCacheName() {
        return STRINGS[22];
    }

    private String fallbackCacheName() {
        return processName.equals("") ? STRINGS[40] : STRINGS[39] + processName;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public String primaryCachePath(Context context) {
        // This uses the two-argument CacheFiles.getCacheFile, which returns a File. The
        // constructor uses the three-argument form, which yields a CacheEntry.
        return CacheFiles.getCacheFile(context, primaryCacheName()).getAbsolutePath();
    }

    public String legacyCachePath(Context context) {
        // FeatureFlags.useExternalFilesDir chooses between the external files directory and the
        // cache location.
        File file = FeatureFlags.useExternalFilesDir ? new File(ApptimizeUtils.getExternalFilesDirectory(context), legacyCacheName()) :
            CacheFiles.getCacheFile(context, legacyCacheName());
        return file.getAbsolutePath();
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns false without logging when disabled. The prefix checks remoteOverride first, then
     * mainProcess. The ID part is added only when cachedId is non-null. A level not in the switch
     * logs nothing but still returns true.
     */
    public boolean logWithLevel(ApptimizeOptions.LogLevel level, String tag, String msg) {
        if (!isEnabled()) {
            return false;
        }

        String logPrefix = (remoteOverride
            ? (STRINGS[16] + Utils.defaultString() + STRINGS[20])
            : (mainProcess ? STRINGS[21] : STRINGS[18]));
        String idPrefix = cachedId == null ? "" : (STRINGS[19] + cachedId + "");
        msg = logPrefix + idPrefix + STRINGS[17] + msg;

        switch (level) {
            case VERBOSE:
                DebugLogger.logVerboseTaggedLocal(tag, msg);
                break;
            case DEBUG:
                DebugLogger.logDebugTaggedLocal(tag, msg);
                break;
            case INFO:
                DebugLogger.logInfoTaggedLocal(tag, msg);
                break;
            case WARNING:
                DebugLogger.logWarningTaggedLocal(tag, msg);
                break;
            case ERROR:
                DebugLogger.logErrorTaggedLocal(tag, msg);
                break;
        }

        return true;
    }

    /**
     * Returns false on the early paths, where cacheFile is null, and on any IOException. If close
     * throws after a successful write, the return in finally replaces the earlier true, so the
     * result is false. The StrictMode policy is restored on every exit.
     */
    public synchronized boolean writeCacheFile(String deviceId) {
        if (cacheFile == null) {
            return false;
        }
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(cacheFile);
                byte[] toWrite = deviceId.getBytes(STRINGS[3]);
                out.write(toWrite, 0, toWrite.length);
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        return false;
                    }
                }
            }
        } finally {
            StrictMode.setThreadPolicy(old);
        }
    }

    public synchronized void deleteCacheFile() {
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try {
            if (cacheFile != null) {
                cacheFile.delete();
            }
        } finally {
            StrictMode.setThreadPolicy(old);
        }
    }

    /**
     * True only when the device is outside the test set and logging is off. For example, inTestSet
     * false with enabled false gives true, and either one true gives false.
     */
    public synchronized boolean isAllowed() {
        return !inTestSet && !enabled;
    }

    /**
     * Returns an empty set when the key is absent or the stored text is not a JSON array. If an
     * element fails partway through, the items read so far are returned.
     */
    private synchronized Set<String> loadIdSet(String key) {
        Set<String> idSet = new HashSet<String>();
        String values = PreferenceStore.getInstance().getString(appContext, key, null);
        if (values == null) return idSet;
        try {
            JSONArray valuesArray = new JSONArray(values);
            for (int i = 0; i < valuesArray.length(); ++i) {
                idSet.add(valuesArray.getString(i));
            }
        } catch (JSONException e) {
            DebugLogger.logError(TAG, STRINGS[23], e);
        }
        return idSet;
    }

    /**
     * Loads the stored set, adds this device's value from Utils.defaultString(), and writes the
     * set back as a JSON array. A HashSet makes repeated calls add no duplicates.
     */
    private void recordDeviceId() {
        final String deviceId = Utils.defaultString();
        DebugLogger.logWarningTagged(TAG, STRINGS[12] + cachedId);
        Set<String> deviceIds = loadIdSet(STRINGS[13]);
        deviceIds.add(deviceId);
        storeValue(STRINGS[11], new JSONArray(deviceIds).toString());
    }

    private synchronized void storeValue(String key, String value) {
        PreferenceStore.getInstance().setString(appContext, key, value);
    }

    /**
     * An absent or non-array key gives an empty set. Elements that fail to read are logged and
     * skipped, and a true flag adds this device's own value.
     */
    private static Set<String> parseIdSet(JSONObject json, String key) {
        Set<String> idSet = new HashSet<String>();
        JSONArray values = json.optJSONArray(key);
        if (values != null) {
            for (int i = 0; i < values.length(); ++i) {
                try {
                    idSet.add(values.getString(i));
                } catch (JSONException e) {
                    DebugLogger.logError(TAG, STRINGS[4], e);
                }
            }
        }
        if (json.optBoolean(STRINGS[5])) {
            idSet.add(Utils.defaultString());
        }
        return idSet;
    }

    /**
     * The second ID set is stored before enabling, and the finally block makes sure enabling still
     * happens if storing throws. The server can only turn logging on here, never off.
     * onLoggingEnabled is called outside the lock, and only on a change from off to on.
     */
    public void applyServerConfig(JSONObject json) {
        boolean enableApptimize = parseIdSet(json, STRINGS[0])
                .contains(Utils.defaultString());
        Set<String> updatedIds;
        JSONArray settings;
        try {
            updatedIds = parseIdSet(json, STRINGS[1]);
            settings = new JSONArray(updatedIds);
            storeValue(STRINGS[2], settings.toString());
        } finally {
            if (enableApptimize) {
                boolean notify = false;
                synchronized (this) {
                    if (!enabled) {
                        notify = true;
                    }
                    this.enabled = true;
                    this.remoteOverride = true;
                }
                if (notify) {
                    Apptimize.onLoggingEnabled();
                }
            }
        }

    }

    /**
     * The cache value is attached only when it is non-empty. The early return means the test-set
     * report is sent only when there is no cachedId.
     */
    public void flushPendingEvents(SdkContext sdkContext) {
        if (primaryCache != null) {
            Map<String, String> cacheEntryData = new HashMap<String, String>();
            if (primaryCache != null && primaryCache.getValue() != null && primaryCache.getValue().length() > 0)
                cacheEntryData.put(STRINGS[15], primaryCache.getValue());
            sdkContext.getErrorReporter().report(ErrorCode.CACHE_ENTRY_FOUND, cacheEntryData);
            primaryCache = null;
        }

        if (cachedId != null && cachedId.length() != 0) {
            Map<String, String> devIdEntryData = new HashMap<String, String>();
            devIdEntryData.put(STRINGS[14], cachedId);
            sdkContext.getErrorReporter().report(ErrorCode.LOGGING_FORCED, devIdEntryData);
            return;
        }

        if (inTestSet)
            sdkContext.getErrorReporter().report(ErrorCode.LOGGING_FORCED);
    }

    /**
     * Files are matched by three name prefixes, and each match is opened through
     * CacheFiles.getCacheFile with the SDK context. A null listing, which File.listFiles returns
     * when the directory cannot be read, is skipped.
     */
    public static void sendStaleCaches(Context context, SdkContext sdkContext) {
        File cacheDir = CacheFiles.getCacheDir(context);
        File[] cacheFiles = cacheDir.listFiles();
        if (cacheFiles != null && cacheFiles.length > 0) {
            for (File cache : cacheFiles) {
                if (cache.getName().startsWith(STRINGS[37]) || cache.getName().startsWith(STRINGS[36])
                    || cache.getName().startsWith(STRINGS[38])) {
                    CacheFiles.getCacheFile(context, sdkContext, cache.getName());
                }
            }
        }
    }

    /**
     * Returns the text up to the first delimiter. A missing file gives null. An empty file makes
     * Scanner.next throw, which is caught, logged and turned into null.
     */
    public String readCacheFile() {
        Scanner scanner = null;
        if (!cacheFile.exists())
            return null;
        try {
            scanner = new Scanner(cacheFile, STRINGS[8]);
            return scanner.useDelimiter(STRINGS[6]).next();
        } catch (Exception e) {
            DebugLogger.logDebugLocal(TAG, STRINGS[7] + Utils.stackTraceToString(e));
            return null;
        } finally {
            if (scanner != null)
                scanner.close();
        }
    }

    /**
     * An index-based table of log text, preference keys, file names and charset names, filled once
     * by the static block below.
     */
    private static final String[] STRINGS;

    // String table; each entry is XOR-decoded with a rotating five-value key.
    static {
        String[] table = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", ""
        };
        for (int index = 0; index < table.length; index++) {
            char[] chars = table[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 54;
                        break;
                    case 1:
                        key = 21;
                        break;
                    case 2:
                        key = 33;
                        break;
                    case 3:
                        key = 1;
                        break;
                    default:
                        key = 17;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            // Interning lets equal decoded entries share one String instance.
            table[index] = new String(chars).intern();
        }
        STRINGS = table;
    }
}
