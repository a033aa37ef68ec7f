/*
 * One static switch, false until some code sets it, shared by all callers.
 */
package com.apptimize;

class RuntimeFlags {
    static boolean enabled;
}
