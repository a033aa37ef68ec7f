package com.apptimize;

class NodeInitTask extends ApptimizeTask {
    final NodeInitializer outer;
    final HierarchyNode node;

    NodeInitTask(NodeInitializer outer, HierarchyNode node) {
        this.outer = outer;
        this.node = node;
    }

    @Override
    public void run() {
        node.initialize();
    }
}
