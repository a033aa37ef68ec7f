package com.apptimize;

/**
 * A Runnable to track a named event, with a value (a metric) or without.
 * @see ApptimizeTask
 */
final class TrackMetricTask extends ApptimizeTask {

    final String eventName;
    final Double value;

    TrackMetricTask(final String eventName, final Double value) {
        this.eventName = eventName;
        this.value = value;
    }

    @Override
    public void run() {
        if (Apptimize.guard != null && Apptimize.guard.logWithLevel(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, "track"))
            return;
        if (Apptimize.core == null) {
            Apptimize.logNotInitialized("track");
            return;
        }
        if (value == null) {
            Apptimize.core.getExperiments().incrementCounter(eventName);
        } else {
            Apptimize.core.getExperiments().recordMetric(eventName, value);
        }
    }
}
