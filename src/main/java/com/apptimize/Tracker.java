package com.apptimize;

import android.app.Activity;
import android.view.ViewTreeObserver;

/**
 * Follows the resumed activity for the view mirror: mirrors its window and refreshes the mirror
 * when the window scrolls. (The activity lifecycle's issue completes it.)
 */
class Tracker {
    final NodeRefresher scrollNotifier;
    private final NodeInitializer initializer;
    private final ScrollChangeListener scrollListener = new ScrollChangeListener(this);

    Tracker(NodeInitializer initializer) {
        this.initializer = initializer;
        this.scrollNotifier = new NodeRefresher(initializer.factory.getActivityTracker());
    }

    void handleActivityResumed(Activity activity) {
        scrollNotifier.node = initializer.start(activity);
        ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
        observer.removeOnScrollChangedListener(scrollListener);
        observer.addOnScrollChangedListener(scrollListener);
    }
}
