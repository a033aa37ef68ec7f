/*
 * Runs the SDK end to end under Robolectric. storeSession writes a session to the app's files,
 * setup loads it, and the tests then check variables, enrollment, event tracking, attributes,
 * customer ids, metadata flags and rollout states through the ExperimentManager that the SDK
 * holds. The server URL points at a closed loopback port, so no download succeeds and every test
 * works from the stored session or from none. Work is posted to background threads and the main
 * looper, so settle must run before the results are read. The SDK lives in statics, so forget runs
 * after each test. EditorLinkTest reuses storeSession, setup and forget.
 */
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
import org.junit.After;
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
    /**
     * The editor-link test reuses this key to check the App-Key header it receives.
     */
    static final String APP_KEY = "00000000-0000-0000-0000-00000000000f";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Listeners add to this list in the order they are called: state listeners add the flag set's
     * toString, and processed listeners add whether they ran on the main looper.
     */
    private final List<String> events = new ArrayList<>();

    // A stored session from an earlier run, holding the metadata that ModelTest builds.
    static void storeSession(Application app, JSONObject metadata) throws Exception {
        // SessionData gets the parsed metadata, an empty id set and 7 in the slot that the loaded
        // session later reports as its version, which the first test asserts.
        SdkContext sdk = new SdkContext();
        new MetadataSource(new File(app.getFilesDir(), "apptimize-session.json"), sdk).setSessionData(
                new SessionData(ViewEvent.fromJson(metadata, sdk), Collections.<Long>emptySet(), null, null, 7, null, null));
    }

    // The metadata with a condition on Colors' first variant that does not match.
    static JSONObject gated() throws Exception {
        JSONObject gated = ModelTest.metadata();
        // The list holds one empty rule under "", which ConditionTest shows parses to INVALID and
        // never matches, so the first variant is skipped.
        gated.getJSONArray("tests").getJSONObject(0).getJSONArray("variants").getJSONObject(0)
                .put("conditions", new JSONObject().put("", new org.json.JSONArray().put(new JSONObject())));
        return gated;
    }

    // Sets the SDK up against a closed loopback port, runs the main looper until the background work is done.
    private ExperimentManager start() throws Exception {
        // The listeners must be on the options before setup, or the first processing and the first
        // flag changes would go unheard.
        setup(app, new ApptimizeOptions()
                .addOnExperimentsProcessedListener(() -> events.add("processed:" + (Looper.myLooper() == Looper.getMainLooper())))
                .addMetadataStateChangedListener(flags -> events.add(flags.toString())));
        return Apptimize.core.getExperiments();
    }

    // As a one-process app (its activities all in its own process) sets the SDK up.
    static void setup(Application app, ApptimizeOptions options) throws Exception {
        android.content.pm.ActivityInfo main = new android.content.pm.ActivityInfo();
        main.name = "Main";
        // Setting processName to the package name puts Main in the app's default process.
        main.packageName = main.processName = app.getPackageName();
        shadowOf(app.getPackageManager()).addOrUpdateActivity(main);
        // setServerUrl changes the caller's options in place before setup reads them, so every
        // server request fails and metadata can only come from storage.
        Apptimize.setup(app, APP_KEY, options.setServerUrl("http://127.0.0.1:9"));
        settle();
    }

    // The SDK keeps itself in statics: each test sets it up afresh.
    @After
    public void forgetTheSetup() throws Exception {
        forget();
    }

    static void forget() throws Exception {
        // If core were left set, the next setup would keep the old manager, as the first test
        // shows when it calls setup with a second key.
        Apptimize.core = null;
        Apptimize.pendingOffline = null;
        Apptimize.network = null;
        // The preference store is a private static singleton that is reached by reflection, so the
        // next test cannot see a store left by an earlier one.
        java.lang.reflect.Field store = PreferenceStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
    }

    static void settle() throws Exception {
        // 50 rounds of 20 ms give background threads about a second, and each idle runs whatever
        // they posted to the main looper.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void setupLoadsTheStoredSessionAndTellsTheListeners() throws Exception {
        storeSession(app, ModelTest.metadata());
        ExperimentManager experiments = start();
        // 7 is the version that storeSession wrote.
        assertEquals(7, experiments.getCurrentSession().getExperimentData().getVersion());
        assertEquals(Long.valueOf(7), experiments.getCurrentMetadataVersion());
        // The processed listener ran on the main looper, and the next line checks that it ran only
        // once.
        assertTrue(events.contains("processed:true"));
        assertEquals(1, events.stream().filter(e -> e.startsWith("processed")).count());
        // The flags went through a refresh; the download ends at the hidden request method, so
        // the metadata is available but not up to date.
        assertTrue(events.contains("[AVAILABLE, REFRESHING, UP_TO_DATE]"));
        assertEquals("[AVAILABLE]", events.get(events.size() - 1));
        assertEquals(EnumSet.of(Apptimize.ApptimizeMetadataStateFlags.AVAILABLE), experiments.getMetadataFlags());

        // core is still set, so this second setup keeps the existing manager even with a different
        // key.
        Apptimize.setup(app, "another key");
        assertEquals(experiments, Apptimize.core.getExperiments());
    }

    @Test
    public void variablesAndEnrollmentFollowTheMetadata() throws Exception {
        storeSession(app, ModelTest.metadata());
        ExperimentManager experiments = start();
        List<String> runs = new ArrayList<>();
        // A run is logged as test/variant/third argument.
        experiments.setExperimentRunListener((test, variant, first) -> runs.add(test + "/" + variant + "/" + first));
        List<Long> reached = new ArrayList<>();
        experiments.addTrackingListener(new SessionListener() {
            public void onEvent(String name, EventPayload payload, Map<String, Object> attributes) { }
            public void onTick(long id) { reached.add(id); }
        });

        assertEquals("#f00", experiments.getVariable("color").getValue());
        assertEquals("Hello", experiments.getVariable("title").getValue());
        assertNull(experiments.getVariable("unknown"));
        // Selecting the same variable twice gives one run and one tick (id 1), so the second
        // selection runs nothing again.
        experiments.selectVariant("size");
        experiments.selectVariant("size");
        settle();
        assertEquals(List.of("Size/big/true"), runs);
        assertEquals(List.of(1L), reached);

        Map<String, ApptimizeTestInfo> infos = experiments.getTestInfos();
        assertEquals("red", infos.get("Colors").getEnrolledVariantName());
        assertTrue(infos.get("Size").userHasParticipated());
        assertFalse(infos.get("Colors").userHasParticipated());
        assertNotNull(infos.get("Colors").getTestStartedDate());
        assertEquals(InfoKind.WINNER, experiments.getInstantUpdateInfos().get("speed").getKind());
        assertEquals(Long.valueOf(5), experiments.getInstantUpdateInfos().get("title").getInstantUpdateId());
        // The enrollment data's keys are hidden (""): each test keeps one value, its name.
        assertEquals("Colors", experiments.getEnrollmentData().get(1L).get(""));

        // A test whose first variant's condition does not match enrolls in the next, unless forced.
        experiments.trackEvent(ViewEvent.fromJson(gated(), new SdkContext()), "gated", null, true);
        settle();
        assertEquals("#00f", experiments.getVariable("color").getValue());
        // enrollTest forces test 1 (Colors) into red despite the failing condition, and
        // unenrollTest removes the force, which brings back blue (#00f).
        experiments.enrollTest(1L);
        assertEquals("#f00", experiments.getVariable("color").getValue());
        experiments.unenrollTest(1L);
        assertEquals("#00f", experiments.getVariable("color").getValue());
    }

    @Test
    public void eventsAndMetricsReachTheTrackerAndTheListeners() throws Exception {
        storeSession(app, ModelTest.metadata());
        ExperimentManager experiments = start();
        List<String> tracked = new ArrayList<>();
        experiments.addTrackingListener(new SessionListener() {
            public void onEvent(String name, EventPayload payload, Map<String, Object> attributes) { tracked.add(name + ":" + payload); }
            public void onTick(long id) { }
        });
        // Reading the pending count first cancels out the records that setup has already queued.
        int before = experiments.eventTracker.lock.size();
        experiments.logEvent("tap", EventPayload.INTERACTION, new java.util.HashMap<String, Object>());
        experiments.recordMetric("revenue", 2.5);
        experiments.incrementCounter("visits");
        experiments.recordEventCount("opens");
        experiments.recordMetricDelta("revenue", -1);
        experiments.trackEventWithAttributes("custom", Collections.<String, Object>singletonMap("k", 1));
        // The listeners have heard five calls before settle runs, and trackEventWithAttributes is
        // not one of them.
        assertEquals(List.of("tap:INTERACTION", "revenue:METRIC", "visits:METRIC", "opens:METRIC", "revenue:METRIC"), tracked);
        settle();
        // All six calls, including the custom one, become pending records once the queue has run.
        assertEquals(before + 6, experiments.eventTracker.lock.size());
        // The pending events are read from the store, whose hidden name ("") fails at its first open.
        try {
            experiments.uploadPendingData();
            fail();
        } catch (StringIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void identityAndAttributes() throws Exception {
        JSONObject metadata = ModelTest.metadata();
        // The feature flags and data sets read below come from this config block in the stored
        // metadata.
        metadata.put("config", new JSONObject().put("featureFlags", new JSONObject().put("beta", true))
                .put("dataSets", new JSONObject().put("vip", new org.json.JSONArray().put("u1"))));
        storeSession(app, metadata);
        ExperimentManager experiments = start();
        assertEquals(Collections.singletonMap("beta", true), experiments.getFeatureFlags());
        assertEquals(Collections.singleton("u1"), experiments.getCustomDataSets().get("vip"));

        List<String> unenrolled = new ArrayList<>();
        experiments.setEnrollmentChangedListener(new Apptimize.OnTestEnrollmentChangedListener() {
            public void onEnrolledInTest(ApptimizeTestInfo info) { }
            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                unenrolled.add(info.getTestName() + ":" + reason);
            }
        });
        // The attribute is kept, then the recorder's relay, hidden (getDeclaredMethod("")), is null.
        try {
            experiments.setAttribute(AttributeType.USER, "age", 30);
            fail();
        } catch (NullPointerException expected) {
        }
        assertEquals(30, experiments.getAttribute(AttributeType.USER, "age"));
        // The same null relay stops the user change after the unenrollment, before re-targeting.
        try {
            experiments.setCustomerUserId("u2");
            fail();
        } catch (NullPointerException expected) {
        }
        // The new id stays set even though setCustomerUserId threw, and settle lets any posted
        // listener calls run first.
        settle();
        assertEquals("u2", experiments.getCustomerUserId());
        // Sorted, because this test does not fix the order in which the two tests are unenrolled.
        Collections.sort(unenrolled);
        assertEquals(List.of("Colors:CUSTOMER_USER_ID_CHANGED", "Size:CUSTOMER_USER_ID_CHANGED"), unenrolled);
    }

    @Test
    public void theStoredCustomerStaysAndForcingATestTellsTheEnrollmentListener() throws Exception {
        storeSession(app, ModelTest.metadata());
        MetadataSource session = new MetadataSource(new File(app.getFilesDir(), "apptimize-session.json"), new SdkContext());
        // The stored session already names customer-7, so setup starts with that user and the next
        // setCustomerUserId passes the same id.
        session.setSessionData(session.getSessionData().withUserContext("customer-7", null));
        ExperimentManager experiments = start();
        assertEquals("customer-7", experiments.getCustomerUserId());
        List<String> heard = new ArrayList<>();
        experiments.setEnrollmentChangedListener(new Apptimize.OnTestEnrollmentChangedListener() {
            public void onEnrolledInTest(ApptimizeTestInfo info) { heard.add(info.getEnrolledVariantName()); }
            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) { heard.add(reason.name()); }
        });
        Apptimize.setCustomerUserId("customer-7");
        // The gated event enrolls Colors in blue; forcing the test gives red.
        experiments.trackEvent(ViewEvent.fromJson(gated(), new SdkContext()), "gated", null, true);
        settle();
        // Only the forcing and unforcing calls are kept: unenrollTest is heard as an enrollment in
        // blue, not as an unenrollment.
        heard.clear();
        experiments.enrollTest(1L);
        settle();
        experiments.unenrollTest(1L);
        settle();
        assertEquals(List.of("red", "blue"), heard);
    }

    @Test
    public void nothingIsUpToDateBeforeADownloadSucceeds() throws Exception {
        storeSession(app, ModelTest.metadata());
        // Going offline before setup means no refresh runs, so the flags never go beyond
        // AVAILABLE.
        Apptimize.setOffline(true);
        start();
        assertFalse(events.toString().contains("UP_TO_DATE"));
        assertEquals("[AVAILABLE]", events.get(events.size() - 1));
    }

    @Test
    public void rolloutFollowsTheRulesAndTheAppKey() throws Exception {
        // With no stored session, rollout is RUNNING after setup.
        start();
        assertEquals(RolloutState.RUNNING.getValue(), RolloutManager.getStateValue());
        // A key that is not a UUID leaves rollout inactive.
        RolloutManager.initialize(app, "not a uuid", new RolloutRules(true, false));
        assertFalse(RolloutManager.isActive());
        // The result depends on the key as well as the rules: (true, false) gives ACTIVE for this
        // key and (true, true) gives ACTIVE for APP_KEY, while (false, true) gives INACTIVE and
        // (false, false) opts out.
        RolloutManager.initialize(app, "00000000-0000-0000-0000-00000ffffff0", new RolloutRules(true, false));
        assertEquals(RolloutState.ACTIVE.getValue(), RolloutManager.getStateValue());
        RolloutManager.initialize(app, APP_KEY, new RolloutRules(true, true));
        assertEquals(RolloutState.ACTIVE.getValue(), RolloutManager.getStateValue());
        RolloutManager.initialize(app, APP_KEY, new RolloutRules(false, true));
        assertEquals(RolloutState.INACTIVE.getValue(), RolloutManager.getStateValue());
        RolloutManager.initialize(app, APP_KEY, new RolloutRules(false, false));
        assertTrue(RolloutManager.isOptedOut());
    }

    @Test
    public void withoutStoredSessionTheListenersAreToldOnceAndShutdownStopsTheCalls() throws Exception {
        // With nothing stored there is no metadata, yet processing is still reported exactly once.
        ExperimentManager experiments = start();
        assertNull(experiments.getMetadata());
        assertEquals(1, events.stream().filter(e -> e.startsWith("processed")).count());
        assertTrue(experiments.getTestInfos().isEmpty());
        // After shutdown, calls neither throw nor take effect, and lookups come back empty.
        experiments.shutdown();
        experiments.recordMetric("m", 1);
        assertNull(experiments.getVariable("color"));
        assertTrue(experiments.getActiveTests().isEmpty());
    }
}
