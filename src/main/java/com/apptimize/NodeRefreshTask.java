package com.apptimize;

class NodeRefreshTask extends ApptimizeTask {
    final NodeRefresher outer;
    final HierarchyNode node;

    NodeRefreshTask(NodeRefresher this$outer, HierarchyNode node) {
        this.outer = this$outer;
        this.node = node;
    }

    @Override
    public void run() {
        node.refresh();
    }
}
