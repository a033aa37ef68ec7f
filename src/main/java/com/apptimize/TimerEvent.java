/*
 * A tree node of kind "timer" that hands itself to the visitor's matching visit overload.
 */
package com.apptimize;

import java.util.List;

class TimerEvent extends Node {
    TimerEvent(List<Node> children) {
        super("timer", children);
    }

    @Override
    public boolean accept(EventVisitor visitor) {
        // The visitor's boolean comes back unchanged.
        return visitor.visit(this);
    }
}
