package com.apptimize;

import android.os.SystemClock;

/**
 * The SDK's clock: readings of a clock that never goes back, turned into wall-clock times
 * from the offset between the two taken when the clock was made.
 */
class Stopwatch {
    private final long offset = System.currentTimeMillis() - currentTime();

    static long currentTime() {
        return SystemClock.elapsedRealtime();
    }

    long timestampFor(long reading) {
        return reading + offset;
    }
}
