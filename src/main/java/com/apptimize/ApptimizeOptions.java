package com.apptimize;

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

    public String getDeviceName() {
        return deviceName;
    }

    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }
}
