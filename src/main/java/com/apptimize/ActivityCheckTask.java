/*
 * Hops onto ActivityTracker.executor through TaskRunner.post and there calls tracker.checkActivity
 * with the activity captured at construction, so the check runs on that executor instead of on
 * whichever thread runs this task.
 */
package com.apptimize;

import android.app.Activity;

class ActivityCheckTask extends ApptimizeTask {
    final ActivityTracker tracker;
    final Activity expectedActivity;

    ActivityCheckTask(ActivityTracker tracker, Activity expectedActivity) {
        this.tracker = tracker;
        this.expectedActivity = expectedActivity;
    }

    @Override
    public void run() {
        TaskRunner
                .post(ActivityTracker.executor, new ApptimizeTask() {
                    @Override
                    public void run() {
                        tracker.checkActivity(expectedActivity);
                    }
                });
    }
}
