package com.apptimize;

import java.io.PrintStream;

/**
 * Verbose tracing of enrollment, written only where an output is set.
 */
class VerboseLogger {
    static PrintStream output;

    static void log(String message) {
        PrintStream out = output;
        if (out != null) {
            out.println(message);
        }
    }
}
