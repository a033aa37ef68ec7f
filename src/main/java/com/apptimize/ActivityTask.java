/*
 * Runnable wrapper that, when run, passes the captured activity to monitor.handleActivity on
 * whatever thread executes it.
 */
package com.apptimize;

import android.app.Activity;

class ActivityTask extends ApptimizeTask {
    final ActivityMonitor monitor;
    final Activity activity;

    ActivityTask(ActivityMonitor monitor, Activity activity) {
        this.monitor = monitor;
        this.activity = activity;
    }

    @Override
    public void run() {
        monitor.handleActivity(activity);
    }
}
