/*
 * Completion callback that does nothing on success and only logs a warning under the experiment
 * manager's tag on error.
 */
package com.apptimize;

/**
 * Ends an event's tracking; a failure is logged.
 */
class DefaultCallback extends CompletionCallback {
    final ExperimentManager manager;

    DefaultCallback(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onError() {
        DebugLogger.logWarning(ExperimentManager.TAG, "An event could not be tracked");
    }
}
