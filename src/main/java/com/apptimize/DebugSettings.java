package com.apptimize;

/**
 * Switches for debugging the view mirror; all off unless set while debugging.
 */
class DebugSettings {
    // Add each view's own description to the hierarchy's JSON.
    static boolean includeViewDescriptions = false;
    // Log each hooked setter call, with its stack.
    static boolean traceMethodCalls = false;
    // Log the properties that a view does not support too.
    static boolean verbose = false;
}
