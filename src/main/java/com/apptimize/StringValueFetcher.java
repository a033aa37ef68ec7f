/*
 * Looks up a string variable for the public API and leaves the answer in a shared AtomicReference
 * that the caller reads afterwards.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

// Reads a string variable into the shared return value; it keeps the default for an unknown one
class StringValueFetcher extends Counter {
    final StringResultTask task;
    final AtomicReference returnValue;

    StringValueFetcher(final StringResultTask task, final AtomicReference returnValue) {
        this.task = task;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        // When the guard's logWithLevel returns true, the lookup stops here and the return value
        // stays as it was.
        if (Apptimize.apiGuard != null && Apptimize.apiGuard.logWithLevel(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, "getStringValue")) {
            return;
        }
        if (Apptimize.core == null) {
            Apptimize.logNotInitialized("getStringValue");
            return;
        }
        ExperimentManager experiments = Apptimize.core.getExperiments();
        Variable variable = experiments.getVariable(task.varName);
        // A variable that holds anything other than a String is treated like a missing one.
        if (variable != null && variable.getValue() instanceof String) {
            returnValue.set((String) variable.getValue());
        }
        // selectVariant is called whether or not a string was found, so the variable name is
        // passed on even when the default is returned.
        experiments.selectVariant(task.varName);
    }
}
