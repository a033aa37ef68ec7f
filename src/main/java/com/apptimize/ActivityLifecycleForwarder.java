/*
 * Adapts lifecycle callbacks to a Tracker. Only resume, pause and destroy are passed on, each
 * handing the same Activity to the matching tracker handler. Created, started, stopped and
 * save-instance-state events are ignored, so the tracker never sees them.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleForwarder implements ActivityLifecycleListener {
    final Tracker tracker;

    ActivityLifecycleForwarder(Tracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.tracker.handleActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        this.tracker.handleActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destroy is forwarded as well, so the tracker hears about an activity's end and not only
        // its pauses.
        this.tracker.handleActivityDestroyed(activity);
    }
}
