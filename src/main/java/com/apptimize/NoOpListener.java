package com.apptimize;

/**
 * Handler that does nothing but finish the tracker it is given.
 */
public class NoOpListener implements EventHandler {

    @Override
    public void accept(ProcessingMode event, ExperimentData payload, CompletionCallback tracker) {
        tracker.onComplete();
    }

}
