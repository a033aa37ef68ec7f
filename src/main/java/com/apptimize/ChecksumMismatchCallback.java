package com.apptimize;

/**
 * What a report carries when a process stays at another version than the one an update gave.
 */
class ChecksumMismatchCallback {
    final ChecksumMismatchTask task;
    final String processName;

    ChecksumMismatchCallback(ChecksumMismatchTask task, String processName) {
        this.task = task;
        this.processName = processName;
    }

    @Override
    public String toString() {
        return "process=" + processName + " name=" + task.check.name + " remote=" + task.check.msgChecksum
                + " local=" + task.check.myChecksum;
    }
}
