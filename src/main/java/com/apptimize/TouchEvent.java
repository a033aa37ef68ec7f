/*
 * A tree node of kind "touch" that hands itself to the visitor's matching visit overload.
 */
package com.apptimize;

import java.util.List;

class TouchEvent extends Node {
    TouchEvent(List<Node> children) {
        super("touch", children);
    }

    @Override
    public boolean accept(EventVisitor visitor) {
        // The visitor's boolean comes back unchanged.
        return visitor.visit(this);
    }
}
