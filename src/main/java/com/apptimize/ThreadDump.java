package com.apptimize;

/**
 * The threads at one moment: a line for each, and the stacks of those worth reading.
 */
class ThreadDump {
    final String summary;
    final String details;

    ThreadDump(String summary, String details) {
        this.summary = summary;
        this.details = details;
    }
}
