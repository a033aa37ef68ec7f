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
    public void accept(ChangeType changeType, ExperimentData exp, HandlerContext ctx) {
        int count = invocationCount;
        if (changeType == ChangeType.APPLIED && exp instanceof ViewEvent) {
            ViewEvent viewEvent = (ViewEvent) exp;
            sink.onViewEvent(viewEvent.getData());
        }

        ctx.proceed();
        if (count != 0) {
            CallCounter.count++;
        }
    }
}
