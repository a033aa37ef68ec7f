/*
 * Before running anything, the API guard is checked and the core must exist. The variant found in
 * the metadata then gives the test code its variant name. After the code has run, the user is
 * enrolled in that variant's test, whether or not the code threw.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

// Runs a code-block test's code for the enrolled variant and keeps what it threw
class ExceptionValueFetcher extends Counter {
    final ExceptionResultTask task;
    final AtomicReference returnValue;

    ExceptionValueFetcher(final ExceptionResultTask task, final AtomicReference returnValue) {
        this.task = task;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        // When the guard's check returns true, the call stops here: no test code runs and nothing
        // is enrolled.
        if (Apptimize.apiGuard != null && Apptimize.apiGuard.logWithLevel(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, "runTest")) {
            return;
        }
        if (Apptimize.core == null) {
            Apptimize.logNotInitialized("runTest");
            return;
        }
        ExperimentManager experiments = Apptimize.core.getExperiments();
        MetadataSnapshot metadata = experiments.getMetadata();
        ImageVisitable enrolled = null;
        // With no metadata the loop sees an empty list. The loop does not break, so when several
        // variants share the test name, the last one wins.
        for (ImageVisitable variant : metadata == null ? new ArrayList<ImageVisitable>() : metadata.getVariants(metadata.getTestIds())) {
            if (variant.getTestName().equals(task.testName)) {
                enrolled = variant;
            }
        }
        try {
            // With no matching variant, the code runs with a null variant name and no enrollment
            // follows.
            task.test.run(enrolled == null ? null : enrolled.getVariantName());
        } catch (RuntimeException e) {
            // Only runtime exceptions are kept. An Error propagates and skips the enrollment
            // below.
            returnValue.set(e);
        }
        if (enrolled != null) {
            experiments.enrollInTest(enrolled.getTestId());
        }
    }
}
