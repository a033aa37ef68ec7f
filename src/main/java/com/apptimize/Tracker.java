package com.apptimize;

import android.app.Activity;
import android.view.ViewTreeObserver;

/**
 * Follows the resumed activity for the view mirror: mirrors its window and refreshes the mirror
 * when the window scrolls; the diagnostics flush its record queue. (The activity lifecycle's
 * issue completes it.)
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

    AnalyticsQueue getQueue() {
        return queue;
    }
}
