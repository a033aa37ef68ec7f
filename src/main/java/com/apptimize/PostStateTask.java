package com.apptimize;

/**
 * Ends the metadata request that a change of state started; a failure is logged with its name.
 */
class PostStateTask extends CompletionCallback {
    final ExperimentManager manager;
    final String updateName;

    PostStateTask(ExperimentManager manager, String updateName) {
        this.manager = manager;
        this.updateName = updateName;
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onError() {
        DebugLogger.logWarning(ExperimentManager.TAG, "No metadata after " + updateName);
    }
}
