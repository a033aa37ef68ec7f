/*
 * Replays an activity's start to a lifecycle callback wrapper when run.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleTask extends Counter {

    final Activity activity;
    final LifecycleCallbacksWrapper wrapper;
    final ActivityMonitor monitor;

    ActivityLifecycleTask(ActivityMonitor monitor, LifecycleCallbacksWrapper callbacks,
                          Activity activity) {
        this.monitor = monitor;
        wrapper = callbacks;
        this.activity = activity;
    }

    @Override
    public void run() {
        // A null saved-state bundle reports the activity as freshly created, and resumption is
        // reported after creation.
        wrapper.onActivityCreated(activity, null);
        wrapper.onActivityResumed(activity);
    }

}
