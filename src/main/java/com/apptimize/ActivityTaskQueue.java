/*
 * Holds pending actions in FIFO order and hands them out only to the activity currently
 * registered. Every method synchronizes on the instance, so setActivity, enqueue and polls from
 * different threads share one consistent state.
 */
package com.apptimize;

import android.app.Activity;

import java.util.LinkedList;
import java.util.Queue;

class ActivityTaskQueue {

    final ActivityTracker tracker;
    private final Queue<PendingAction> queue;
    private Activity activity;

    ActivityTaskQueue(final ActivityTracker tracker) {
        this.tracker = tracker;
        this.queue = new LinkedList<>();
    }

    public synchronized void setActivity(final Activity a) {
        activity = a;
    }

    /**
     * Compares by identity, so tearing down a stale activity after a newer one was set leaves the
     * newer one in place.
     */
    public synchronized void clearActivityIfCurrent(final Activity a) {
        if (a == activity) {
            activity = null;
        }
    }

    public synchronized void enqueue(final PendingAction pendingAction) {
        queue.add(pendingAction);
    }

    public synchronized PendingAction pollIfCurrent(final Activity a) {
        if (a != activity || queue.isEmpty()) {
            return null;
        }
        return queue.remove();
    }

    public synchronized Activity getActivity() {
        return activity;
    }

}
