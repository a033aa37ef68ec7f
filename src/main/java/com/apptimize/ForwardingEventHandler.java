package com.apptimize;

public class ForwardingEventHandler implements EventHandler {
    /**
     * Counts handlers constructed while {@link CallCounter#count} was nonzero.
     */
    @SuppressWarnings("WeakerAccess")
    public static int invocationCount = 0;

    ViewEventListener sink;

    public ForwardingEventHandler(ViewEventListener sim) {
       if (CallCounter.count != 0) {
            invocationCount++;
        }
        sink = sim;
    }

    @Override
    public void accept(ProcessingMode changeType, ExperimentData exp, CompletionCallback ctx) {
        int count = invocationCount;
        if (changeType == ProcessingMode.APPLIED && exp instanceof ViewEvent) {
            ViewEvent viewEvent = (ViewEvent) exp;
            sink.onViewEvent(viewEvent.getData());
        }

        ctx.onComplete();
        if (count != 0) {
            CallCounter.count++;
        }
    }
}
