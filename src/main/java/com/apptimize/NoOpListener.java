package com.apptimize;

/**
 * Handler that does nothing but finish the tracker it is given.
 */
public class NoOpListener implements EventHandler {

    @Override
    public void accept(EventInfo event, ExperimentData payload, Tracker tracker) {
        tracker.finish();
    }

}
