/*
 * Receives the seven lifecycle events of the app's activities, one method per event, each given
 * the activity concerned.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Hears every event of the app's activities.
 */
interface ActivityLifecycleListener {
    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    /**
     * Unlike the platform's callback, it is given no Bundle.
     */
    void onActivitySaveInstanceState(Activity activity);

    void onActivityDestroyed(Activity activity);
}
