package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * Follows the app's activities: its callbacks, registered on the Application, hand each
 * activity event on to the SDK's listeners.
 */
class LifecycleManager {
    final LifecycleCallbacksWrapper callbacks = new LifecycleCallbacksWrapper();

    LifecycleManager(Application application, ClassLoader classLoader) {
        application.registerActivityLifecycleCallbacks(callbacks);
    }

    // The view mirror's tracker (returned), the current activity with its queued actions, the
    // resume time and the editor screen, if any, follow the activities. Set up from an activity,
    // the SDK catches up with it.
    Tracker follow(Context context, NodeInitializer mirror, AnalyticsQueue queue, ActivityMonitor monitor) {
        ActivityTracker activities = mirror.factory.getActivityTracker();
        Tracker tracker = new Tracker(mirror, queue);
        callbacks.lifecycleListeners.add(new ActivityLifecycleForwarder(tracker));
        callbacks.listeners.add(activities);
        callbacks.callbacks.add(new ActivityResumeTimer(new SessionClock()));
        if (monitor != null) {
            callbacks.listeners.add(new LifecycleListener(monitor));
        }
        if (context instanceof Activity) {
            new StartupScheduler(monitor, callbacks, (Activity) context).schedule();
        }
        return tracker;
    }
}
