package com.apptimize;

/**
 * Refreshes the view mirror's root when its window scrolls (views come into sight or go).
 */
class NodeRefresher {
    private final ActivityTracker activityTracker;
    HierarchyNode node;

    NodeRefresher(ActivityTracker activityTracker) {
        this.activityTracker = activityTracker;
    }

    void notifyScrolled() {
        if (node != null) {
            activityTracker.post(new NodeRefreshTask(this, node));
        }
    }
}
