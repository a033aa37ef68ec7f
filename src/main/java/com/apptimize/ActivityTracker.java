package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs the view mirror's work on the main thread, where the views live; runs the SDK's scheduled
 * tasks on its executor; follows the current (resumed) activity and runs the actions queued for it,
 * and the callbacks that wait for the app to be ready.
 */
class ActivityTracker implements ActivityListener, CallbackRegistry {
    // Runs the scheduled tasks.
    static final ThreadPoolExecutor executor = new ExecutorFactory().get();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ActivityTaskQueue queue = new ActivityTaskQueue(this);
    // The thread of the scheduled task that runs (SchedulerWrapperTask).
    volatile Thread runningThread;

    void post(Runnable task) {
        handler.post(task);
    }

    // Runs the task with the view: once it is attached to a window.
    void postToView(View view, Runnable task) {
        view.post(task);
    }

    void beforeSerialize() {
        checkMainThread();
    }

    void beforeApply() {
        checkMainThread();
    }

    private static void checkMainThread() {
        if (!ApptimizeUtils.isMainThread()) {
            throw new IllegalStateException("Views are read and changed on the main thread only");
        }
    }

    void schedule(ApptimizeTask task) {
        new SchedulerWrapperTask(this, task).run();
    }

    // Within a scheduled task the task runs at once; elsewhere it is scheduled.
    void dispatch(ApptimizeTask task) {
        if (Thread.currentThread() == runningThread) {
            task.run();
        } else {
            schedule(task);
        }
    }

    // The action runs with the current activity: now if there is one, else once one resumes.
    void enqueue(PendingAction action) {
        queue.enqueue(action);
        Activity current = queue.getActivity();
        if (current != null) {
            new ActivityCheckTask(this, current).run();
        }
    }

    // The app is ready when an activity is current: the callback runs then, once.
    @Override
    public void addCallback(Runnable callback) {
        enqueue(new PendingAction() {
            @Override
            void onActivity(Activity activity) {
                callback.run();
            }
        });
    }

    // Runs the queued actions while the activity is still the current one.
    void checkActivity(Activity activity) {
        for (PendingAction action = queue.pollIfCurrent(activity); action != null; action = queue.pollIfCurrent(activity)) {
            action.onActivity(activity);
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume(Activity activity) {
        queue.setActivity(activity);
        new ActivityCheckTask(this, activity).run();
    }

    @Override
    public void onPause(Activity activity) {
        queue.clearActivityIfCurrent(activity);
    }
}
