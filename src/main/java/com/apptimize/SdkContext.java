package com.apptimize;

/**
 * The SDK's context: the shared parts that its classes are handed.
 */
public class SdkContext {
    private final ErrorReporter errorReporter = new ErrorReporter();

    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    private final Clock clock = new Clock();

    public Clock getClock() {
        return clock;
    }

    // The context that records are built with (the setup sets the live one).
    static SdkContext defaultContext = new SdkContext();
    // Whose attributes each record carries.
    EventRecorder recorder;

    // The run state, which callers also ask for as settings, state and session info.
    private final Config config = new Config();

    public Config get() {
        return config;
    }

    public Config getSettings() {
        return config;
    }

    public Config getState() {
        return config;
    }

    public Config getSessionInfo() {
        return config;
    }

    public Config getProcessInfo() {
        return config;
    }

    // Where the servers are; the setup sets it.
    Settings settings;

    // Who the user is; the setup makes it.
    UserContext userContext;

    UserContext getUserContext() {
        return userContext;
    }

    // The run state again, whose thread checks the relays are built with.
    public Config getDispatcher() {
        return config;
    }
}
