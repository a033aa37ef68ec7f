/*
 * Completion callback that hands the metadata and mode to the preprocessors' handler on success.
 * It passes a callback from MetadataUpdater.wrapCallback that wraps the downstream callback.
 * Errors go straight to the downstream callback.
 */
package com.apptimize;

final class PreprocessingCallback extends CompletionCallback {
    // final data

    final PreprocessorHolder preprocessors;
    final CompletionCallback completionCallback;
    final ProcessingMode mode;
    final ExperimentData metaData;

    // construction

    PreprocessingCallback(
            PreprocessorHolder preprocessors,
            CompletionCallback completionCallback,
            ProcessingMode mode,
            ExperimentData metaData) {
        this.preprocessors = preprocessors;
        this.completionCallback = completionCallback;
        this.mode = mode;
        this.metaData = metaData;
    }

    // operations

    @Override
    public void onComplete() {
        // With no preprocessors the downstream callback is completed directly, and while
        // EventRecord.debugFlag is zero the method returns there.
        if (preprocessors == null) {
            completionCallback.onComplete();
            if (EventRecord.debugFlag == 0) {
                return;
            }
        }

        // The handler receives the wrapped callback, so completionCallback is reached through that
        // wrapper rather than called here.
        preprocessors.getHandler().accept(
                mode,
                metaData,
                MetadataUpdater.wrapCallback(
                        mode,
                        metaData,
                        preprocessors.getPreprocessors(),
                        completionCallback));
    }

    @Override
    public void onError() {
        this.completionCallback.onError();
    }
}
