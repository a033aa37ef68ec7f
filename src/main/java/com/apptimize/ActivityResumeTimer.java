package com.apptimize;

import android.app.Activity;

import java.util.Calendar;

class ActivityResumeTimer implements ActivityCallbacks {
    final SessionClock this$0;

    private ActivityResumeTimer(SessionClock clock) {
        this.this$0 = clock;
    }

    @Override
    public void onIdle() {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        SessionClock.access$100(this.this$0, Calendar.getInstance().getTimeInMillis());
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    ActivityResumeTimer(SessionClock clock, SessionClockMarker marker) {
        this(clock);
    }
}
