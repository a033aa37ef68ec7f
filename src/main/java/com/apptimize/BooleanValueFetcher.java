/*
 * Runs one getBooleanValue call. It stops early when the API guard takes the call or the SDK is
 * not initialized. Otherwise it copies a Boolean variable's value into the caller's AtomicBoolean
 * and then calls selectVariant for the name.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

// Reads a boolean variable into the shared return value; it stays false for an unknown one
class BooleanValueFetcher extends Counter {
    final BooleanResultTask task;
    final AtomicBoolean returnValue;

    BooleanValueFetcher(final BooleanResultTask task, final AtomicBoolean returnValue) {
        this.task = task;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        if (Apptimize.apiGuard != null && Apptimize.apiGuard.logWithLevel(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, "getBooleanValue")) {
            return;
        }
        if (Apptimize.core == null) {
            Apptimize.logNotInitialized("getBooleanValue");
            return;
        }
        ExperimentManager experiments = Apptimize.core.getExperiments();
        Variable variable = experiments.getVariable(task.name);
        // A missing variable or a non-Boolean value leaves the AtomicBoolean untouched, but
        // selectVariant below still runs.
        if (variable != null && variable.getValue() instanceof Boolean) {
            returnValue.set((Boolean) variable.getValue());
        }
        experiments.selectVariant(task.name);
    }
}
