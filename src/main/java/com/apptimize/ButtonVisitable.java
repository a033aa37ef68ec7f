/*
 * A node tagged "button" that passes itself to the visitor and returns the visitor's answer.
 */
package com.apptimize;

import java.util.List;

class ButtonVisitable extends Node implements Visitable {
    ButtonVisitable(List<Node> children) {
        super("button", children);
    }

    @Override
    public boolean accept(EventVisitor visitor) {
        return visitor.visit(this);
    }
}
