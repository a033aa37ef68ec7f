package com.apptimize;

/**
 * Tracks what the app does for the SDK; the diagnostics flush its record queue.
 */
class Tracker {
    private final AnalyticsQueue queue;

    Tracker(AnalyticsQueue queue) {
        this.queue = queue;
    }

    AnalyticsQueue getQueue() {
        return queue;
    }
}
