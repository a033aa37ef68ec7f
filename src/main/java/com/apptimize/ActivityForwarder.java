/*
 * Passes each activity this pending action receives straight to the stored monitor's
 * handleActivity, adding no logic of its own.
 */
package com.apptimize;

import android.app.Activity;

class ActivityForwarder extends PendingAction {
    final ActivityMonitor activityMonitor;

    ActivityForwarder(ActivityMonitor activityMonitor) {
        this.activityMonitor = activityMonitor;
    }

    @Override
    public void onActivity(Activity activity) {
        activityMonitor.handleActivity(activity);
    }
}
