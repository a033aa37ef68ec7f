/*
 * Fetches a double variable for the caller. It writes into the shared reference only when the
 * variable exists and holds a number, so the caller must seed that reference with its default
 * beforehand.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

// Reads a number variable into the shared return value; it keeps the default for an unknown one
class DoubleValueFetcher extends Counter {
    final DoubleResultTask task;
    final AtomicReference returnValue;

    DoubleValueFetcher(final DoubleResultTask task, final AtomicReference returnValue) {
        this.task = task;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        // A true answer from the API guard ends the call first, leaving the return value
        // untouched.
        if (Apptimize.apiGuard != null && Apptimize.apiGuard.logWithLevel(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, "getDoubleValue")) {
            return;
        }
        if (Apptimize.core == null) {
            Apptimize.logNotInitialized("getDoubleValue");
            return;
        }
        ExperimentManager experiments = Apptimize.core.getExperiments();
        Variable variable = experiments.getVariable(task.varName);
        // Any Number is widened, so an integer 3 becomes 3.0.
        if (variable != null && variable.getValue() instanceof Number) {
            returnValue.set(((Number) variable.getValue()).doubleValue());
        }
        // The variant is selected even when the variable is missing or not a number.
        experiments.selectVariant(task.varName);
    }
}
