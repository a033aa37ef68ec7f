/*
 * Fans each Application activity event out to three copy-on-write listener lists, always in the
 * same order: lifecycleListeners, then callbacks, then listeners. Created, stopped, save-state and
 * destroyed events reach only lifecycleListeners. Started and resumed events reach all three
 * lists, and paused events reach lifecycleListeners and listeners.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Application's activity callbacks: hands each event on to the listeners of each kind.
 */
class LifecycleCallbacksWrapper implements Application.ActivityLifecycleCallbacks {
    /**
     * Copy-on-write lists let listeners be added while a dispatch loop runs, as
     * LifecycleManager.follow does. Each loop iterates a snapshot, so a listener added mid-event
     * first hears the next event.
     */
    final List<ActivityLifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    final List<ActivityCallbacks> callbacks = new CopyOnWriteArrayList<>();
    final List<ActivityListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (ActivityLifecycleListener listener : lifecycleListeners) {
            // The saved-state Bundle is dropped, so listeners receive only the activity.
            listener.onActivityCreated(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (ActivityLifecycleListener listener : lifecycleListeners) {
            listener.onActivityStarted(activity);
        }
        for (ActivityCallbacks callback : callbacks) {
            callback.onActivityStarted(activity);
        }
        for (ActivityListener listener : listeners) {
            // ActivityListener's start hook gets no activity, unlike its resume and pause hooks.
            listener.onStart();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (ActivityLifecycleListener listener : lifecycleListeners) {
            listener.onActivityResumed(activity);
        }
        for (ActivityCallbacks callback : callbacks) {
            callback.onActivityResumed(activity);
        }
        for (ActivityListener listener : listeners) {
            listener.onResume(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (ActivityLifecycleListener listener : lifecycleListeners) {
            listener.onActivityPaused(activity);
        }
        // Paused events skip the callbacks list, which only hears started and resumed events.
        for (ActivityListener listener : listeners) {
            listener.onPause(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (ActivityLifecycleListener listener : lifecycleListeners) {
            listener.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (ActivityLifecycleListener listener : lifecycleListeners) {
            listener.onActivitySaveInstanceState(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (ActivityLifecycleListener listener : lifecycleListeners) {
            listener.onActivityDestroyed(activity);
        }
    }
}
