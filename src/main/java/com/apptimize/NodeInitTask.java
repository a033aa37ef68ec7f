package com.apptimize;

class NodeInitTask extends ApptimizeTask {
    final NodeInitializer outer;
    final HierarchyNode node;

    NodeInitTask(NodeInitializer this$outer, HierarchyNode node) {
        this.outer = this$outer;
        this.node = node;
    }

    @Override
    public void run() {
        node.initialize();
    }
}
