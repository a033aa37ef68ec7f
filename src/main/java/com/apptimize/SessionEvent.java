/*
 * A tree node of kind "session" that hands itself to the visitor's matching visit overload.
 */
package com.apptimize;

import java.util.List;

class SessionEvent extends Node {
    SessionEvent(List<Node> children) {
        super("session", children);
    }

    @Override
    public boolean accept(EventVisitor visitor) {
        // The visitor's boolean comes back unchanged.
        return visitor.visit(this);
    }
}
