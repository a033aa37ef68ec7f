package com.apptimize;

import android.view.ViewGroup;

import org.json.JSONArray;

/**
 * Lists a container's children for the editor, mirrored or not.
 */
final class ViewGroupInspector {
    private ViewGroupInspector() {
    }

    // The class names of the children, in order.
    static JSONArray describeChildren(ViewGroup group) {
        JSONArray children = new JSONArray();
        for (int i = 0; i < group.getChildCount(); i++) {
            children.put(group.getChildAt(i).getClass().getName());
        }
        return children;
    }
}
