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
    private final List<String> calls = new ArrayList<>();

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
        ExperimentsTest.forget();
    }

    @Test
    public void typedVariablesComeFromTheMetadataOrTheirDefault() throws Exception {
        ExperimentsTest.setup(app, new ApptimizeOptions());
        assertEquals("#f00", Apptimize.getStringValue("color", "black"));
        assertEquals(20.0, Apptimize.getDoubleValue("size", 1), 0);
        assertEquals("black", Apptimize.getStringValue("shade", "black"));
        assertFalse(Apptimize.getBooleanValue("enabled"));
        ApptimizeVar<String> color = Apptimize.declareVariable(new ApptimizeVar<>("color", "black"));
        assertEquals("#f00", color.value());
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
            Apptimize.runTest("Colors", new ColorsTest(calls));
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("from the test", expected.getMessage());
        }
        Apptimize.runTest("Unknown", new ColorsTest(calls));
        assertEquals(List.of("red", "baseline"), calls);
        Map<String, ApptimizeTestInfo> infos = Apptimize.getTestInfo();
        assertTrue(infos.get("Colors").userHasParticipated());
        assertEquals("red", infos.get("Colors").getEnrolledVariantName());
        assertFalse(infos.get("Size").userHasParticipated());
        Apptimize.trackVariant(21);
        assertTrue(Apptimize.getTestInfo().get("Size").userHasParticipated());
    }

    @Test
    public void identityAttributesAndOffline() throws Exception {
        Apptimize.setOffline(true);
        assertEquals(Boolean.TRUE, Apptimize.pendingOffline);
        ExperimentsTest.setup(app, new ApptimizeOptions());
        assertTrue(Apptimize.network.isOffline());
        Apptimize.setOffline(false);
        assertFalse(Apptimize.network.isOffline());

        Apptimize.core.getExperiments().setEnrollmentChangedListener(new Apptimize.OnTestEnrollmentChangedListener() {
            public void onEnrolledInTest(ApptimizeTestInfo info) { }
            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                calls.add(info.getTestName() + ":" + reason);
            }
        });
        Apptimize.setCustomerUserId("u2");
        ExperimentsTest.settle();
        assertEquals(2, calls.size());
        assertTrue(calls.contains("Colors:CUSTOMER_USER_ID_CHANGED"));
        assertEquals("u2", Apptimize.core.getExperiments().getCustomerUserId());

        // Each attribute is kept, beside the others of its kind, before the recorder's hidden (null) relay throws.
        try {
            Apptimize.core.getExperiments().setAttribute(AttributeType.USER, "plan", "pro");
        } catch (NullPointerException expected) {
        }
        try {
            Apptimize.core.getExperiments().setAttribute(AttributeType.USER, "age", 30);
        } catch (NullPointerException expected) {
        }
        assertEquals(30, Apptimize.getUserAttribute("age"));
        assertEquals("pro", Apptimize.getUserAttribute("plan"));
    }

    @Test
    public void readinessTheGuardAndCallsBeforeSetup() throws Exception {
        assertEquals("black", Apptimize.getStringValue("color", "black"));
        assertNull(Apptimize.getTestInfo());

        ExperimentsTest.setup(app, new ApptimizeOptions());
        // The properties' asset name is hidden (""): none are read.
        assertTrue(Apptimize.properties.isEmpty());
        assertTrue(Apptimize.isReady());
        // Once the server turns the device's guard on, the calls are refused and give their defaults.
        Apptimize.guard.applyServerConfig(new JSONObject().put("", new JSONArray().put("")));
        assertFalse(Apptimize.isReady());
        assertEquals("black", Apptimize.getStringValue("color", "black"));
    }
}
