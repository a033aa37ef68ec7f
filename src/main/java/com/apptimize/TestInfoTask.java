/*
 * Reads the test info of the running SDK for the public API into a shared AtomicReference that the
 * caller reads afterwards.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

// Reads the enrolled tests' info into the shared return value
class TestInfoTask extends Counter {
    final TestInfoLoader loader;
    final AtomicReference returnValue;

    TestInfoTask(final TestInfoLoader loader, final AtomicReference returnValue) {
        this.loader = loader;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        // When the guard's logWithLevel returns true, the read stops here and the return value
        // stays as it was.
        if (Apptimize.apiGuard != null && Apptimize.apiGuard.logWithLevel(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, "getTestInfo")) {
            return;
        }
        if (Apptimize.core == null) {
            Apptimize.logNotInitialized("getTestInfo");
            return;
        }
        // Whatever getTestInfos returns, null included, replaces the stored value.
        returnValue.set(Apptimize.core.getExperiments().getTestInfos());
    }
}
