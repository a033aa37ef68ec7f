/*
 * Forwards every scroll-changed callback from an Android ViewTreeObserver to the scroll notifier
 * held by the given Tracker.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class ScrollChangeListener implements ViewTreeObserver.OnScrollChangedListener {

    final Tracker tracker;

    ScrollChangeListener(Tracker tracker) {
        this.tracker = tracker;
    }

    @Override public void onScrollChanged() {
        this.tracker.scrollNotifier.notifyScrolled();
    }
}
