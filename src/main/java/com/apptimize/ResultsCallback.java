/*
 * On completion, passes the held metadata response to the ExperimentManager's processMetadata and
 * then completes the downstream callback. Errors are forwarded without processing.
 */
package com.apptimize;

class ResultsCallback extends CompletionCallback {
    final ExperimentManager owner;
    final MetadataResponse resultsV3;
    final CompletionCallback completionCallback;

    ResultsCallback(
            ExperimentManager owner,
            MetadataResponse resultsV3,
            CompletionCallback completionCallback) {
        this.owner = owner;
        this.resultsV3 = resultsV3;
        this.completionCallback = completionCallback;
    }

    @Override
    public void onComplete() {
        owner.processMetadata(resultsV3);
        completionCallback.onComplete();
    }

    @Override
    public void onError() {
        completionCallback.onError();
    }
}
