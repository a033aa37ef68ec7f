package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The root of the view mirror: an activity's window, whose content view it mirrors, and the
 * visual changes of the active tests that select that activity (the first step of each path).
 */
class HierarchyNode implements TreeNode {
    private final NodeFactory factory;
    final WeakReference<Activity> activity;
    private final ResultSupplier<List<LoggableItem>> activeTests;
    private final ViewTarget target;
    private final CandidateList changes = CandidateList.create();
    private CandidateList snapshot = CandidateList.create();
    private ViewNode content;

    HierarchyNode(NodeFactory factory, Activity activity, ResultSupplier<List<LoggableItem>> activeTests) {
        this.factory = factory;
        this.activity = new WeakReference<>(activity);
        this.activeTests = activeTests;
        this.target = ViewTarget.create(activity.getClass(), null, 0);
    }

    // Takes the active tests' changes (a new generation: those no longer active go) and mirrors
    // the window with them.
    void initialize() {
        changes.insertBatch(activeTests.get());
        snapshot = changes.match(target, new NullValueProvider());
        refresh();
    }

    // Walks the window's views again: new ones are matched, those gone are restored.
    void refresh() {
        Activity a = activity.get();
        View view = a == null ? null : a.findViewById(android.R.id.content);
        if (view != null) {
            content = factory.createNode(view, this, 0);
        }
    }

    @Override
    public CandidateList getSnapshot() {
        return snapshot;
    }

    @Override
    public List<ViewTarget> getTargets() {
        List<ViewTarget> targets = new ArrayList<>();
        targets.add(target);
        return targets;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return content == null ? new JSONObject() : content.toJson();
    }

    @Override
    public void propagate(boolean force, Set<TreeNode> oldSet) {
        if (content != null) {
            content.propagate(force, oldSet);
        }
    }
}
