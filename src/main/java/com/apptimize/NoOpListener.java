package com.apptimize;

/**
 * Handler that does nothing but complete the callback it is given.
 */
public class NoOpListener implements EventHandler {

    @Override
    public void accept(ProcessingMode mode, ExperimentData data, CompletionCallback callback) {
        callback.onComplete();
    }

}
