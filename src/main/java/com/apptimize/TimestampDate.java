package com.apptimize;

import java.util.Date;

/**
 * A date made from a stored millisecond timestamp.
 */
class TimestampDate extends Date {
    TimestampDate(long time) {
        super(time);
    }
}
