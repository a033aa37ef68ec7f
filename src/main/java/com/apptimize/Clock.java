package com.apptimize;

/**
 * The SDK's clock, in milliseconds.
 */
public class Clock {
    public long now() {
        return System.currentTimeMillis();
    }

    public long elapsedSince(long start) {
        return now() - start;
    }
}
