/*
 * On each activity resume, writes the current wall-clock time in milliseconds into the shared
 * SessionClock's resumeTime field; the idle and start callbacks do nothing.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Calendar;

class ActivityResumeTimer implements ActivityCallbacks {
    final SessionClock clock;

    ActivityResumeTimer(SessionClock clock) {
        this.clock = clock;
    }

    @Override
    public void onIdle() {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.clock.resumeTime = Calendar.getInstance().getTimeInMillis();
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }
}
