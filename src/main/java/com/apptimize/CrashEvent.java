/*
 * An event node labelled "crash"; accept returns whatever the visitor's overload for this type
 * returns.
 */
package com.apptimize;

import java.util.List;

class CrashEvent extends Node {
    CrashEvent(List<Node> children) {
        super("crash", children);
    }

    @Override
    public boolean accept(EventVisitor visitor) {
        return visitor.visit(this);
    }
}
