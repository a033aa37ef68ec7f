/*
 * Runnable wrapper that, when run, calls refresh on the captured HierarchyNode on whatever thread
 * executes it.
 */
package com.apptimize;

class NodeRefreshTask extends ApptimizeTask {
    final NodeRefresher refresher;
    final HierarchyNode node;

    NodeRefreshTask(NodeRefresher refresher, HierarchyNode node) {
        this.refresher = refresher;
        this.node = node;
    }

    @Override
    public void run() {
        node.refresh();
    }
}
