/*
 * A "toggle" node that is also Visitable; it dispatches to the visitor's overload for it and
 * returns the visitor's result.
 */
package com.apptimize;

import java.util.List;

class ToggleVisitable extends Node implements Visitable {
    ToggleVisitable(List<Node> children) {
        super("toggle", children);
    }

    @Override
    public boolean accept(EventVisitor visitor) {
        return visitor.visit(this);
    }
}
