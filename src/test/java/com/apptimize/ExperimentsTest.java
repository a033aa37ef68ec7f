package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ExperimentsTest {
    static final String APP_KEY = "00000000-0000-0000-0000-00000000000f";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    // A stored session from an earlier run, holding the metadata that ModelTest builds.
    static void storeSession(Application app, JSONObject metadata) throws Exception {
        Context2 sdk = new Context2();
        new MetadataSource(new File(app.getFilesDir(), "apptimize-session.json"), sdk).setSessionData(
                new SessionData(ViewEvent.fromJson(metadata, sdk), Collections.<Long>emptySet(), null, null, 7, null, null));
    }

    // Sets the SDK up against a closed loopback port, runs the main looper until the background work is done.
    private ExperimentManager start() throws Exception {
        ApptimizeOptions options = new ApptimizeOptions().setServerUrl("http://127.0.0.1:9")
                .addOnExperimentsProcessedListener(() -> events.add("processed:" + (Looper.myLooper() == Looper.getMainLooper())))
                .addMetadataStateChangedListener(flags -> events.add(flags.toString()));
        Apptimize.setup(app, APP_KEY, options);
        settle();
        return Apptimize.core.getExperiments();
    }

    static void settle() throws Exception {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void setupLoadsTheStoredSessionAndTellsTheListeners() throws Exception {
        storeSession(app, ModelTest.metadata());
        ExperimentManager experiments = start();
        assertEquals(7, experiments.getCurrentSession().getExperimentData().getVersion());
        assertEquals(Long.valueOf(7), experiments.getCurrentMetadataVersion());
        assertTrue(events.contains("processed:true"));
        assertEquals(1, events.stream().filter(e -> e.startsWith("processed")).count());
        // The flags went through a refresh; the download ends at the hidden request method, so
        // the metadata is available but not up to date.
        assertTrue(events.contains("[AVAILABLE, REFRESHING, UP_TO_DATE]"));
        assertEquals("[AVAILABLE]", events.get(events.size() - 1));
        assertEquals(EnumSet.of(Apptimize.ApptimizeMetadataStateFlags.AVAILABLE), experiments.getMetadataFlags());

        Apptimize.setup(app, "another key");
        assertEquals(experiments, Apptimize.core.getExperiments());
    }
}
