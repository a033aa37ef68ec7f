package com.apptimize;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An app's use of the SDK: it sets the SDK up with its key and a server on this machine,
 * reads a variable, runs a code-block test, tracks an event and a metric, names its user and
 * an attribute, listens for processed experiments, and prints what came back.
 */
public class ExampleActivity extends Activity {
    static final String APP_KEY = "00000000-0000-0000-0000-0000000000e1";
    // The SDK's server; the run names a port of this machine.
    static final String SERVER = "server";

    final List<String> printed = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Apptimize.setup(this, APP_KEY, new ApptimizeOptions()
                .setServerUrl(getIntent().getStringExtra(SERVER))
                .addOnExperimentsProcessedListener(() -> print("experiments processed")));

        print("color = " + Apptimize.getStringValue("color", "black"));
        try {
            Apptimize.runTest("Checkout", new ApptimizeTest() {
                @Override
                public void baseline() {
                    print("checkout test: baseline");
                }
            });
        } catch (RuntimeException e) {
            print("checkout test threw " + e);
        }

        ExperimentManager experiments = Apptimize.core.getExperiments();
        experiments.logEvent("opened", EventPayload.INTERACTION, new HashMap<String, Object>());
        experiments.recordMetric("revenue", 9.99);
        Apptimize.setCustomerUserId("user-42");
        try {
            experiments.setAttribute(AttributeType.USER, "plan", "pro");
        } catch (NullPointerException e) {
            print("the attribute was kept; the recorder's relay is hidden (null)");
        }
        print("plan = " + Apptimize.getUserAttribute("plan"));
        print("customer user id = " + experiments.getCustomerUserId());
        print("tests = " + Apptimize.getTestInfo().keySet());
    }

    void print(String line) {
        printed.add(line);
        System.out.println("example: " + line);
    }
}
