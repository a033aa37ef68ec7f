package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * What an app sets up the SDK with.
 */
public class ApptimizeOptions {

    public enum LogLevel {
        VERBOSE, DEBUG, INFO, WARNING, ERROR;

        public String getTag() {
            return name();
        }
    }

    private String deviceName;
    private LogLevel logLevel = LogLevel.WARNING;
    private String serverUrl;
    private String editorUrl;
    private final List<Apptimize.OnExperimentsProcessedListener> processedListeners = new ArrayList<>();
    private final List<Apptimize.MetadataStateChangedListener> metadataListeners = new ArrayList<>();
    private Apptimize.OnExperimentRunListener experimentRunListener;
    private Apptimize.OnTestRunListener testRunListener;
    private Apptimize.OnTestEnrollmentChangedListener enrollmentChangedListener;

    public String getDeviceName() {
        return deviceName;
    }

    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public ApptimizeOptions setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    // The server's base address, which requests are sent to.
    public String getServerUrl() {
        return serverUrl;
    }

    public ApptimizeOptions setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }

    // The live editor's address; without one the SDK does not connect to it.
    public String getEditorUrl() {
        return editorUrl;
    }

    public ApptimizeOptions setEditorUrl(String editorUrl) {
        this.editorUrl = editorUrl;
        return this;
    }

    // Told when the experiments have been processed, from the start on.
    public ApptimizeOptions addOnExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.add(listener);
        return this;
    }

    public ApptimizeOptions addMetadataStateChangedListener(Apptimize.MetadataStateChangedListener listener) {
        metadataListeners.add(listener);
        return this;
    }

    // Told when a test is run, from the start on (as the next two).
    public ApptimizeOptions setOnExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        experimentRunListener = listener;
        return this;
    }

    public ApptimizeOptions setOnTestRunListener(Apptimize.OnTestRunListener listener) {
        testRunListener = listener;
        return this;
    }

    // Told when the user is enrolled in a test or unenrolled from one.
    public ApptimizeOptions setOnTestEnrollmentChangedListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        enrollmentChangedListener = listener;
        return this;
    }

    List<Apptimize.OnExperimentsProcessedListener> getProcessedListeners() {
        return processedListeners;
    }

    List<Apptimize.MetadataStateChangedListener> getMetadataListeners() {
        return metadataListeners;
    }

    Apptimize.OnExperimentRunListener getExperimentRunListener() {
        return experimentRunListener;
    }

    Apptimize.OnTestRunListener getTestRunListener() {
        return testRunListener;
    }

    Apptimize.OnTestEnrollmentChangedListener getEnrollmentChangedListener() {
        return enrollmentChangedListener;
    }
}
