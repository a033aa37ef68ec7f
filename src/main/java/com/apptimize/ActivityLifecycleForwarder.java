package com.apptimize;

import android.app.Activity;

class ActivityLifecycleForwarder implements ActivityLifecycleListener {
    final Tracker tracker;

    private ActivityLifecycleForwarder(Tracker tracker) {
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
        Tracker.access$2600(this.tracker, activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        this.tracker.handleActivityDestroyed(activity);
    }

    ActivityLifecycleForwarder(Tracker tracker, TrackerMarker marker) {
        this(tracker);
    }
}
