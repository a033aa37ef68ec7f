/*
 * Sets a view property to a stored value while the node's updating flag is raised, then puts the
 * flag back as it was.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

/**
 * Sets a property of a node's view to the value that the node expects (its original value).
 */
class ValueApplyTask extends ApptimizeTask {
    final ViewTreeNode node;
    final ViewFactory<View, ?, ?> property;
    final View view;
    final Object value;

    ValueApplyTask(ViewTreeNode node, ViewFactory<View, ?, ?> property, View view, Object value) {
        this.node = node;
        this.property = property;
        this.view = view;
        this.value = value;
    }

    @Override
    public void run() {
        // Saving and restoring the old flag, not clearing it, keeps a nested apply from lowering
        // the flag that an outer update still needs.
        boolean wasUpdating = node.updating;
        node.updating = true;
        try {
            // setValue throws JSONException when the value is not of the converter's source type.
            property.setValue(view, value);
        } catch (JSONException | ViewPropertyException e) {
            DebugLogger.logWarningTagged(ViewTreeNode.TAG, "Could not restore " + property.getName(), e);
        } finally {
            node.updating = wasUpdating;
        }
    }
}
