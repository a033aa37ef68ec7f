package com.apptimize;

/**
 * When an activity of the app was last resumed (wall clock, milliseconds).
 */
class SessionClock {
    volatile long resumeTime;
}
