package com.apptimize;

/**
 * Leaves the watchdog's own thread out of its dump.
 */
class DumpFilter {
    final RetryPollThread watchdogThread;

    DumpFilter(RetryPollThread watchdogThread) {
        this.watchdogThread = watchdogThread;
    }

    boolean accept(Thread thread) {
        return thread != watchdogThread;
    }
}
