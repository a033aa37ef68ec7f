/*
 * Robolectric tests that drive the static Apptimize facade: typed variables, code-block tests,
 * identity and offline state, listeners and events, and the readiness guard. Before each test a
 * session built from ModelTest.metadata is stored on the device, so the later
 * ExperimentsTest.setup call starts the SDK from it. After each test the log monitor, the network
 * and the experiment state are cleared, because all of them are static and would otherwise leak
 * into the next test. The shared calls list records, in order, what variants, listeners and the
 * log monitor saw.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FacadeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Ordered record shared by ColorsTest variants, the option listeners and the log monitor;
     * several assertions compare it as an exact list, so anything added to it changes their
     * expected values.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * Each variant is a method. Baseline is overridden, and red throws so the test can check that
     * an exception from the enrolled variant leaves runTest unchanged.
     */
    public static class ColorsTest extends ApptimizeTest {
        final List<String> ran;

        ColorsTest(List<String> ran) {
            this.ran = ran;
        }

        @Override
        public void baseline() {
            ran.add("baseline");
        }

        public void red() {
            // The name is recorded before the throw, so calls holds "red" even though runTest ends
            // with the exception.
            ran.add("red");
            throw new IllegalStateException("from the test");
        }
    }

    @Before
    public void start() throws Exception {
        ExperimentsTest.storeSession(app, ModelTest.metadata());
    }

    @After
    public void forget() throws Exception {
        // Static state is reset here: without it, the next test would inherit this test's monitor,
        // network and experiments.
        DebugLogger.setMonitor(null, false);
        Apptimize.network = null;
        ExperimentsTest.forget();
    }

    @Test
    public void typedVariablesComeFromTheMetadataOrTheirDefault() throws Exception {
        ExperimentsTest.setup(app, new ApptimizeOptions());
        // The stored metadata has values for "color" and "size". "shade" is absent, so its lookup
        // gives the caller's default "black".
        assertEquals("#f00", Apptimize.getStringValue("color", "black"));
        assertEquals(20.0, Apptimize.getDoubleValue("size", 1), 0);
        assertEquals("black", Apptimize.getStringValue("shade", "black"));
        // An absent boolean with no default argument reads as false.
        assertFalse(Apptimize.getBooleanValue("enabled"));
        ApptimizeVar<String> color = Apptimize.declareVariable(new ApptimizeVar<>("color", "black"));
        assertEquals("#f00", color.value());
        // Declaring a variable registers it under its name, next to any other variable declared
        // with that name.
        assertTrue(VariableRegistry.getAll().get("color").contains(color));
        // A Double variable reads a whole number.
        assertEquals(20.0, Apptimize.declareVariable(new ApptimizeVar<>("size", 5.0)).value(), 0);
        // Reset takes the resolved values back.
        Apptimize.reset();
        assertEquals("black", color.value());
    }

    @Test
    public void aCodeBlockTestRunsTheEnrolledVariantAndIsReached() throws Exception {
        ExperimentsTest.setup(app, new ApptimizeOptions());
        try {
            // The session enrolls Colors in "red", which throws. fail() is reached only if runTest
            // swallows the exception.
            Apptimize.runTest("Colors", new ColorsTest(calls));
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("from the test", expected.getMessage());
        }
        // A name with no matching test runs the baseline, so calls ends as red then baseline.
        Apptimize.runTest("Unknown", new ColorsTest(calls));
        assertEquals(List.of("red", "baseline"), calls);
        Map<String, ApptimizeTestInfo> infos = Apptimize.getTestInfo();
        assertTrue(infos.get("Colors").userHasParticipated());
        assertEquals("red", infos.get("Colors").getEnrolledVariantName());
        assertFalse(infos.get("Size").userHasParticipated());
        // Tracking this variant id marks Size as participated, which running no code block had
        // done.
        Apptimize.trackVariant(21);
        assertTrue(Apptimize.getTestInfo().get("Size").userHasParticipated());
    }

    @Test
    public void identityAndOffline() throws Exception {
        // Offline set before setup is held as pending and then applied to the network that setup
        // creates.
        Apptimize.setOffline(true);
        assertEquals(Boolean.TRUE, Apptimize.pendingOffline);
        ExperimentsTest.setup(app, new ApptimizeOptions());
        assertTrue(Apptimize.network.isOffline());
        Apptimize.setOffline(false);
        assertFalse(Apptimize.network.isOffline());

        Apptimize.setCustomerUserId("u2");
        // Waits for the background work, so the new customer user id has reached the experiments
        // before it is read.
        ExperimentsTest.settle();
        assertEquals("u2", Apptimize.core.getExperiments().getCustomerUserId());
    }

    @Test
    public void theAppsListenersEventsAttributesAndInstantUpdates() throws Exception {
        // Stores a thrown exception's simple class name in place of the message, so the assertions
        // compare short strings.
        DebugLogger.setMonitor((level, tag, message, thrown) -> calls.add(thrown != null ? thrown.getClass().getSimpleName() : message), true);
        Apptimize.reset();
        Apptimize.track("early");
        assertNull(Apptimize.getInstantUpdateOrWinnerInfo());
        // Each call made before setup only logs that it came early. The instant-update lookup also
        // returns null.
        assertEquals(List.of("reset was called before setup", "track was called before setup",
                "getInstantUpdateOrWinnerInfo was called before setup"), calls);
        ExperimentsTest.setup(app, new ApptimizeOptions()
                .setOnExperimentRunListener((test, variant, first) -> calls.add("run " + test + "/" + variant))
                .setOnTestRunListener((info, first) -> calls.add("test run " + info.getTestName()))
                .setOnTestEnrollmentChangedListener(new Apptimize.OnTestEnrollmentChangedListener() {
                    public void onEnrolledInTest(ApptimizeTestInfo info) { calls.add("enrolled " + info.getTestName()); }
                    public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                        calls.add("unenrolled " + info.getTestName());
                    }
                }));
        Apptimize.runTest("Size", new ColorsTest(calls));
        Apptimize.setCustomerUserId("u2");
        ExperimentsTest.settle();
        // containsAll is used because enrollment, variant and listener entries arrive from
        // background work in no fixed order. Changing the user id is what produces the
        // unenrollment from Colors.
        assertTrue(calls.containsAll(List.of("enrolled Colors", "baseline", "run Size/big", "test run Size", "unenrolled Colors")));

        List<String> tracked = new ArrayList<>();
        Apptimize.core.getExperiments().addTrackingListener(new SessionListener() {
            public void onEvent(String name, EventPayload payload, Map<String, Object> attributes) { tracked.add(name + attributes.values()); }
            public void onTick(long id) { }
        });
        // Size before tracking. After settle, each of the two track calls must have added exactly
        // one entry.
        int before = Apptimize.core.getExperiments().eventTracker.lock.size();
        Apptimize.track("opened");
        Apptimize.track("revenue", 9.99);
        // The listener prints attribute values. A plain event has none, and the revenue call
        // carries 9.99.
        assertEquals(List.of("opened[]", "revenue[9.99]"), tracked);
        // Cleared so that only the log entries produced by the attribute calls below are compared.
        calls.clear();
        // The attribute is kept; the recorder's hidden (null) relay then throws, which is logged.
        Apptimize.setUserAttribute("plan", "pro");
        Apptimize.setUserAttribute("age", 30);
        assertEquals(List.of("NullPointerException", "NullPointerException"), calls);
        // Each attribute is kept beside the others of its kind.
        assertEquals(30, Apptimize.getUserAttribute("age"));
        assertEquals("pro", Apptimize.getUserAttribute("plan"));
        assertEquals(java.util.Set.of("speed", "title"), Apptimize.getInstantUpdateOrWinnerInfo().keySet());
        ExperimentsTest.settle();
        assertEquals(before + 2, Apptimize.core.getExperiments().eventTracker.lock.size());
    }

    @Test
    public void readinessTheGuardAndCallsBeforeSetup() throws Exception {
        // Before setup, lookups give their defaults and getTestInfo returns null instead of
        // throwing.
        assertEquals("black", Apptimize.getStringValue("color", "black"));
        assertNull(Apptimize.getTestInfo());

        ExperimentsTest.setup(app, new ApptimizeOptions());
        // The properties' asset name is hidden (""): none are read.
        assertTrue(Apptimize.properties.isEmpty());
        assertTrue(Apptimize.isReady());
        // Once the server turns the device's guard on, the calls are refused and give their defaults.
        Apptimize.guard.applyServerConfig(new JSONObject().put("", new JSONArray().put("")));
        // The guard refuses work as soon as the server config turns it on. No new setup is needed.
        assertFalse(Apptimize.isReady());
        assertEquals("black", Apptimize.getStringValue("color", "black"));
    }
}
