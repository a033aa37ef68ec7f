/*
 * Tests for the SDK's base services: DebugLogger level filtering and its hand-off to
 * ErrorReporter, report caching for a late listener, CircularBuffer overwrite order,
 * PreferenceStore round trips, and DeviceStateStore's server-controlled guard. listen() sends
 * every monitored log and every report into the two lists. @After restores the static logger
 * level, the monitor, the reporter listener and debug mode, so no test sees another's settings.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
    /**
     * Each entry is {level, tag, message, throwable}, and the tests read it by those positions.
     */
    private final List<Object[]> logged = new ArrayList<>();
    private final List<JSONObject> reports = new ArrayList<>();

    private void listen() {
        DebugLogger.setMonitor((level, tag, message, t) -> logged.add(new Object[]{level, tag, message, t}), true);
        ErrorReporter.setListener(reports::add);
    }

    @After
    public void reset() {
        DebugLogger.setMonitor(null, false);
        // Restores the VERBOSE threshold, because the level is static and a stricter one would
        // hide later tests' logs.
        DebugLogger.setLevel(ApptimizeOptions.LogLevel.VERBOSE);
        ErrorReporter.clearListener();
        FeatureFlags.debugMode = false;
    }

    @Test
    public void logsReachTheMonitorAboveTheThresholdAndTheReporter() {
        listen();
        DebugLogger.setLevel(ApptimizeOptions.LogLevel.WARNING);
        DebugLogger.logInfoTagged("T", "quiet");
        DebugLogger.logWarningTagged("T", "loud");
        // INFO is below the WARNING threshold, so only the warning reaches the monitor.
        assertEquals(1, logged.size());
        assertEquals(ApptimizeOptions.LogLevel.WARNING, logged.get(0)[0]);
        assertEquals("loud", logged.get(0)[2]);
        // Both were reported; a local log is not.
        assertEquals(2, reports.size());
        // An error passes the threshold and reaches the monitor, but the local variant creates no
        // report.
        DebugLogger.logErrorTaggedLocal("T", "local");
        assertEquals(2, logged.size());
        assertEquals(2, reports.size());
    }

    @Test
    public void debugModeKeepsTheTagAndEveryLevel() {
        listen();
        FeatureFlags.debugMode = true;
        // Even with the threshold at ERROR, debug mode lets a debug log through with its tag and
        // throwable.
        DebugLogger.setLevel(ApptimizeOptions.LogLevel.ERROR);
        Exception e = new IllegalStateException("x");
        DebugLogger.logDebug("Prefix", "untagged", e);
        assertEquals(1, logged.size());
        assertEquals("Prefix", logged.get(0)[1]);
        assertEquals(e, logged.get(0)[3]);
    }

    @Test
    public void anErrorBecomesAReportWithTheDeviceBlock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Built with false, matching the buildDeviceInfo(app, false) block that the report is
        // expected to contain.
        ErrorReporter.setInfoProvider(new InfoProvider(app, false));
        listen();
        DebugLogger.logErrorTagged("T", "broken", new IllegalArgumentException("bad"));
        assertEquals(1, reports.size());
        String report = reports.get(0).toString();
        assertTrue(report.contains("broken"));
        assertTrue(report.contains(IllegalArgumentException.class.getCanonicalName()));
        assertTrue(report.contains(ApptimizeUtils.buildDeviceInfo(app, false).toString()));

        // A listener set later gets the cached reports, the newest last.
        ErrorReporter.clearListener();
        // With no listener set, the report is cached rather than delivered.
        DebugLogger.logErrorTagged("T", "while nobody listens");
        List<JSONObject> late = new ArrayList<>();
        ErrorReporter.setListener(late::add);
        ErrorReporter.flushCache();
        // The cache also holds earlier reports, so only a lower bound and the newest entry are
        // checked.
        assertTrue(late.size() >= 2);
        assertTrue(late.get(late.size() - 1).toString().contains("while nobody listens"));
    }

    @Test
    public void theRingKeepsTheNewestInOrder() {
        CircularBuffer<Integer> ring = new CircularBuffer<>(3);
        // With capacity 3, adding 1 to 5 overwrites 1 and 2, leaving 3, 4, 5 oldest first.
        for (int i = 1; i <= 5; i++) {
            ring.add(i);
        }
        assertEquals(List.of(3, 4, 5), ring.snapshot());
        // drain returns the same order as snapshot but empties the ring, while snapshot leaves it
        // intact.
        assertEquals(List.of(3, 4, 5), ring.drain());
        assertEquals(List.of(), ring.snapshot());
    }

    @Test
    public void preferencesStoreAndReadBackUntilTheLockFails() {
        Application app = RuntimeEnvironment.getApplication();
        // init must run before getInstance.
        PreferenceStore.init(new SdkContext());
        PreferenceStore store = PreferenceStore.getInstance();
        Date date = new Date(1234567L);
        store.setBoolean(app, "b", true);
        store.setLong(app, "l", 42L);
        store.setString(app, "s", "text");
        store.setDate(app, "d", date);
        assertTrue(store.getBoolean(app, "b", false));
        assertEquals(42L, store.getLong(app, "l", 0L));
        assertEquals("text", store.getString(app, "s", null));
        assertEquals(date, store.getDate(app, "d", null));
        store.clear(app);
        // clear removes every key, so both reads fall back to the defaults passed in.
        assertEquals(7L, store.getLong(app, "l", 7L));
        assertNull(store.getDate(app, "d", null));

        // The lock file's hidden name is "", so the lock is taken on the files directory
        // itself, which fails: reads give the defaults and writes are dropped.
        store.setLong(app, "l", 42L);
        store.initStorage(app);
        assertEquals(7L, store.getLong(app, "l", 7L));
        assertFalse(store.getBoolean(app, "b", false));
    }

    @Test
    public void theDeviceStateGuardLogsOnceTheServerEnablesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.init(new SdkContext());
        listen();
        // A single-process store that is not limited to the main process is always on.
        DeviceStateStore single = new DeviceStateStore(app, new SdkContext(), false, false);
        // Returns true when the message was logged, and the monitor shows it.
        assertTrue(single.logWithLevel(ApptimizeOptions.LogLevel.INFO, "T", "always"));
        assertEquals(1, logged.size());
        // It keeps no cache file: none is written, none deleted.
        assertFalse(single.writeCacheFile("id"));
        single.deleteCacheFile();

        // The last flag makes this store a guard. Until server config arrives it is allowed but
        // logs nothing and returns false.
        DeviceStateStore guard = new DeviceStateStore(app, new SdkContext(), false, true);
        assertFalse(guard.logWithLevel(ApptimizeOptions.LogLevel.INFO, "T", "off"));
        assertTrue(guard.isAllowed());
        // Every key is hidden (""), so the device's id and the server's lists all live under "".
        guard.applyServerConfig(new JSONObject().put("", new org.json.JSONArray().put("")));
        assertTrue(guard.logWithLevel(ApptimizeOptions.LogLevel.DEBUG, "T", "on"));
        assertFalse(guard.isAllowed());
        // One entry from the single-process store and one from the guard after the config enabled
        // it.
        assertEquals(2, logged.size());
    }
}
