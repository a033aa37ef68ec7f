package com.apptimize;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * An app's use of the SDK: it sets the SDK up with its key and a server on this machine,
 * reads a variable, runs a code-block test, tracks an event and a metric, names its user and
 * sets an attribute, listens for processed experiments and test runs, reads the tests and the
 * instant updates, and prints what came back.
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
                .addOnExperimentsProcessedListener(() -> print("experiments processed"))
                .setOnTestRunListener((testInfo, firstRun) -> print("test run: " + testInfo.getTestName())));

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

        Apptimize.track("opened");
        Apptimize.track("revenue", 9.99);
        Apptimize.setCustomerUserId("user-42");
        // The attribute is kept; the recorder's hidden relay then fails, which the SDK logs.
        Apptimize.setUserAttribute("plan", "pro");
        print("plan = " + Apptimize.getUserAttribute("plan"));
        print("tests = " + Apptimize.getTestInfo().keySet());
        print("instant updates and winners = " + Apptimize.getInstantUpdateOrWinnerInfo().keySet());
    }

    void print(String line) {
        printed.add(line);
        System.out.println("example: " + line);
    }
}
