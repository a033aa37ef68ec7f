package com.apptimize;

/**
 * The SDK's context: the shared parts that its classes are handed.
 */
public class Context2 {
    private final ErrorReporter errorReporter = new ErrorReporter();

    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    private final Clock clock = new Clock();

    public Clock getClock() {
        return clock;
    }
}
