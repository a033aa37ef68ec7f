package com.apptimize;

import android.view.View;
import android.view.ViewStub;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Builds the view mirror's nodes, one a view, kept while the view lives, over the view
 * properties of its registry (the built-in ones registered); it is the registry's host.
 */
class NodeFactory implements PropertyHost {
    static boolean flowFlag;

    private final ViewPropertyRegistry registry = new ViewPropertyRegistry();
    private final ActivityTracker activityTracker;
    private final ActionDispatcher dispatcher;
    private final Map<View, ViewNode> nodes = new WeakHashMap<>();

    NodeFactory(ActivityTracker activityTracker, ActionDispatcher dispatcher) {
        this.activityTracker = activityTracker;
        this.dispatcher = dispatcher;
        registry.setHost(this);
        RatingBarBindings.register(registry);
        Registrations.registerLayout(registry);
    }

    ViewPropertyRegistry getPropertyRegistry() {
        return registry;
    }

    ActivityTracker getActivityTracker() {
        return activityTracker;
    }

    ActionDispatcher getDispatcher() {
        return dispatcher;
    }

    // A ViewStub is a placeholder that inflates into other views: nothing to mirror.
    boolean accepts(View view) {
        return !(view instanceof ViewStub);
    }

    // The view's node under the parent at the index, matched, with its children mirrored.
    ViewNode createNode(View view, TreeNode parent, int index) {
        ViewNode node = nodes.get(view);
        if (node == null) {
            node = new ViewTreeNode(view, parent, index, this);
            nodes.put(view, node);
            node.reload();
        } else {
            node.bind(parent, index);
            node.refreshChildren();
        }
        return node;
    }

    @Override
    public void onMethodCalled(Object target, ViewFactory<?, ?, ?> property, Method method) {
        ViewNode node = nodes.get(target);
        if (node != null) {
            node.onMethodInvoked(property, method);
        }
    }
}
