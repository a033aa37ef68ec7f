/*
 * One static count, shared across the process, starting at zero.
 */
package com.apptimize;

class CallCounter {
    static int count;
}
