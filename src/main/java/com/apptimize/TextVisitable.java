/*
 * A "text" node that is also Visitable; it dispatches to the visitor's overload for it and returns
 * the visitor's result.
 */
package com.apptimize;

import java.util.List;

class TextVisitable extends Node implements Visitable {
    TextVisitable(List<Node> children) {
        super("text", children);
    }

    @Override
    public boolean accept(EventVisitor visitor) {
        return visitor.visit(this);
    }
}
