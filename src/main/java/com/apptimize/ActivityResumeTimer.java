package com.apptimize;

import android.app.Activity;

import java.util.Calendar;

class ActivityResumeTimer implements ActivityCallbacks {
    final SessionClock this$0;

    ActivityResumeTimer(SessionClock clock) {
        this.this$0 = clock;
    }

    @Override
    public void onIdle() {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.this$0.resumeTime = Calendar.getInstance().getTimeInMillis();
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }
}
