/*
 * Runnable wrapper that, when run, calls initialize on the captured HierarchyNode on whatever
 * thread executes it.
 */
package com.apptimize;

class NodeInitTask extends ApptimizeTask {
    final NodeInitializer initializer;
    final HierarchyNode node;

    NodeInitTask(NodeInitializer initializer, HierarchyNode node) {
        this.initializer = initializer;
        this.node = node;
    }

    @Override
    public void run() {
        node.initialize();
    }
}
