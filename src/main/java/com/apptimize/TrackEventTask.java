/*
 * Holds the arguments of one tracked event so the event can be passed on later, when the task
 * runs: run hands every field, callback included, unchanged to the manager's
 * trackEventWithCallback.
 */
package com.apptimize;

/**
 * Tracks an event in the session, in the order the events came.
 */
class TrackEventTask extends ApptimizeTask {
    final ExperimentManager manager;
    final ViewEvent event;
    final String eventName;
    final String category;
    final boolean runTest;
    final CompletionCallback callback;

    TrackEventTask(ExperimentManager manager, ViewEvent event, String eventName, String category, boolean runTest, CompletionCallback callback) {
        this.manager = manager;
        this.event = event;
        this.eventName = eventName;
        this.category = category;
        this.runTest = runTest;
        this.callback = callback;
    }

    @Override
    public void run() {
        manager.trackEventWithCallback(event, eventName, category, runTest, callback);
    }
}
