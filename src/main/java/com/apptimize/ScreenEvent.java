/*
 * Names a node "screen" over its children; accept returns whatever the visitor's visit returns.
 */
package com.apptimize;

import java.util.List;

class ScreenEvent extends Node {
    ScreenEvent(List<Node> children) {
        super("screen", children);
    }

    @Override
    public boolean accept(EventVisitor visitor) {
        return visitor.visit(this);
    }
}
