package com.apptimize;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Details of a mirrored view for the editor: its id, its visibility and how many items of the
 * visual changes its node matches.
 */
class ViewDetailsJson extends JSONObject {
    ViewDetailsJson(ViewTreeNode node, View view) {
        super(details(node, view));
    }

    private static Map<String, Object> details(ViewTreeNode node, View view) {
        Map<String, Object> details = new HashMap<>();
        details.put("id", view.getId());
        details.put("visibility", view.getVisibility());
        details.put("items", node.getSnapshot().getItems().size());
        return details;
    }
}
