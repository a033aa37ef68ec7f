package com.apptimize;

import android.view.View;

import org.json.JSONException;

/**
 * The app set a property that the changes set on a node's view: its new value becomes the one
 * that the node restores.
 */
class ValueRefreshTask extends ApptimizeTask {
    final ViewTreeNode node;
    final ViewFactory<?, ?, ?> property;
    final View view;

    ValueRefreshTask(ViewTreeNode node, ViewFactory<?, ?, ?> property, View view) {
        this.node = node;
        this.property = property;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            node.expectedValues.put(property, property.getValue(view));
        } catch (JSONException | ViewPropertyException e) {
            DebugLogger.logWarningTagged(ViewTreeNode.TAG, "Could not read " + property.getName(), e);
        }
    }
}
