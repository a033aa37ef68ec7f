package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node of the view mirror.
 */
interface TreeNode {
    // The changes' path nodes that the node's path matches.
    CandidateList getSnapshot();

    // The path from the root to the node; a new list that the caller may extend.
    List<ViewTarget> getTargets();

    JSONObject toJson() throws JSONException;

    // Restores the original values of the nodes under this one that are not in the kept set.
    void propagate(boolean force, Set<TreeNode> oldSet);
}
