package com.apptimize;

class NodeRefreshTask extends ApptimizeTask {
    final NodeRefresher outer;
    final HierarchyNode node;

    NodeRefreshTask(NodeRefresher outer, HierarchyNode node) {
        this.outer = outer;
        this.node = node;
    }

    @Override
    public void run() {
        node.refresh();
    }
}
