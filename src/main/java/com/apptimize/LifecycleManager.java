package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * Follows the app's activities: its callbacks, registered on the Application, hand each
 * activity event on to the SDK's listeners.
 */
class LifecycleManager {
    private static final String TAG = LifecycleManager.class.getSimpleName();

    final LifecycleCallbacksWrapper callbacks = new LifecycleCallbacksWrapper();

    LifecycleManager(Application application, ClassLoader classLoader) {
        application.registerActivityLifecycleCallbacks(callbacks);
    }

    // The view mirror (its tracker returned), the current activity with its queued actions, the
    // resume time and the editor screen follow the activities. Set up from an activity, the SDK
    // catches up with it. No part carries out the visual changes' actions yet: they are logged.
    Tracker follow(Context context, ExperimentManager experiments, AnalyticsQueue queue) {
        ActivityTracker activities = new ActivityTracker();
        Tracker tracker = new Tracker(new NodeInitializer(new NodeFactory(activities,
                action -> DebugLogger.logDebug(TAG, "Visual change action: " + action)), experiments::getActiveTests), queue);
        callbacks.lifecycleListeners.add(new ActivityLifecycleForwarder(tracker));
        callbacks.listeners.add(activities);
        callbacks.callbacks.add(new ActivityResumeTimer(new SessionClock()));
        ActivityMonitor monitor = new ActivityMonitor(activities);
        callbacks.listeners.add(new LifecycleListener(monitor));
        if (context instanceof Activity) {
            new StartupScheduler(monitor, callbacks, (Activity) context).schedule();
        }
        return tracker;
    }
}
