package com.apptimize;

import android.app.Activity;

import java.util.List;

/**
 * Starts the view mirror over an activity's window, on the main thread, with the active tests'
 * visual changes; started again over the same activity, it takes the active tests anew.
 */
class NodeInitializer {
    final NodeFactory factory;
    private final ResultSupplier<List<LoggableItem>> activeTests;
    private HierarchyNode root;

    NodeInitializer(NodeFactory factory, ResultSupplier<List<LoggableItem>> activeTests) {
        this.factory = factory;
        this.activeTests = activeTests;
    }

    HierarchyNode start(Activity activity) {
        if (root == null || root.activity.get() != activity) {
            root = new HierarchyNode(factory, activity, activeTests);
        }
        factory.getActivityTracker().post(new NodeInitTask(this, root));
        return root;
    }
}
