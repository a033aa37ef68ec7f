/*
 * Names a node "purchase" over its children; accept returns whatever the visitor's visit returns.
 */
package com.apptimize;

import java.util.List;

class PurchaseEvent extends Node {
    PurchaseEvent(List<Node> children) {
        super("purchase", children);
    }

    @Override
    public boolean accept(EventVisitor visitor) {
        return visitor.visit(this);
    }
}
