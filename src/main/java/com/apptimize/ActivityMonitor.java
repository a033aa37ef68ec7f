package com.apptimize;

import android.app.Activity;

/**
 * The editor screen: follows the app's current activity. Told of resumes, it takes the activity
 * that is current when its turn comes (one turn for the resumes that come before it).
 */
class ActivityMonitor extends ScheduledAction {
    private final ActivityTracker tracker;
    // The activity that the screen shows.
    volatile Activity activity;

    ActivityMonitor(ActivityTracker tracker) {
        super(tracker);
        this.tracker = tracker;
    }

    void handleResume() {
        scheduler.scheduleNow();
    }

    @Override
    void perform() {
        new SchedulerTask2(this, tracker).run();
    }

    void handleActivity(Activity activity) {
        this.activity = activity;
    }
}
