package com.apptimize;

import java.util.Map;
import java.util.Set;

/**
 * Dumps the threads that the filter lets through: each one's name and state, and the stack of
 * each whose name is not among the known ones.
 */
final class ThreadDumper {
    private ThreadDumper() {
    }

    static ThreadDump dump(DumpFilter filter, Set<String> knownNames) {
        StringBuilder summary = new StringBuilder();
        StringBuilder details = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            if (!filter.accept(thread)) {
                continue;
            }
            summary.append(thread.getName()).append(' ').append(thread.getState()).append('\n');
            if (!knownNames.contains(thread.getName())) {
                details.append(thread.getName()).append('\n');
                for (StackTraceElement frame : entry.getValue()) {
                    details.append("\tat ").append(frame).append('\n');
                }
            }
        }
        return new ThreadDump(summary.toString(), details.toString());
    }
}
