/*
 * Passes a ViewEvent's data to the sink only when the mode is APPLIED, and signals completion
 * through the callback in every case. Two static counters interact with CallCounter.count: each
 * handler built while it is nonzero is counted, and accept increments it whenever at least one
 * handler has been counted.
 */
package com.apptimize;

public class ForwardingEventHandler implements EventHandler {
    /**
     * Counts handlers constructed while {@link CallCounter#count} was nonzero.
     */
    @SuppressWarnings("WeakerAccess")
    public static int invocationCount = 0;

    ViewEventListener sink;

    public ForwardingEventHandler(ViewEventListener sink) {
       if (CallCounter.count != 0) {
            invocationCount++;
        }
        this.sink = sink;
    }

    @Override
    public void accept(ProcessingMode mode, ExperimentData data, CompletionCallback callback) {
        int count = invocationCount;
        if (mode == ProcessingMode.APPLIED && data instanceof ViewEvent) {
            ViewEvent viewEvent = (ViewEvent) data;
            sink.onViewEvent(viewEvent.getData());
        }

        callback.onComplete();
        if (count != 0) {
            CallCounter.count++;
        }
    }
}
