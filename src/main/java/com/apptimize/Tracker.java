package com.apptimize;

import android.app.Activity;
import android.view.ViewTreeObserver;

/**
 * Follows the activities for the view mirror: mirrors the resumed one's window and refreshes the
 * mirror when the window scrolls; the diagnostics flush its record queue.
 */
class Tracker {
    final NodeRefresher scrollNotifier;
    private final NodeInitializer initializer;
    private final ScrollChangeListener scrollListener = new ScrollChangeListener(this);
    private final AnalyticsQueue queue;

    Tracker(NodeInitializer initializer, AnalyticsQueue queue) {
        this.initializer = initializer;
        this.scrollNotifier = new NodeRefresher(initializer.factory.getActivityTracker());
        this.queue = queue;
    }

    void handleActivityResumed(Activity activity) {
        scrollNotifier.node = initializer.start(activity);
        ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
        observer.removeOnScrollChangedListener(scrollListener);
        observer.addOnScrollChangedListener(scrollListener);
    }

    // The activity left the front: its scrolls no longer refresh the mirror.
    void handleActivityPaused(Activity activity) {
        activity.getWindow().getDecorView().getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
    }

    // The mirrored activity is gone: so is its mirror.
    void handleActivityDestroyed(Activity activity) {
        if (scrollNotifier.node != null && scrollNotifier.node.activity.get() == activity) {
            scrollNotifier.node = null;
        }
    }

    AnalyticsQueue getQueue() {
        return queue;
    }
}
