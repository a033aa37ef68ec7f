package com.apptimize;

import java.lang.reflect.Method;
import java.util.Set;

/**
 * A node of the view mirror over one view.
 */
interface ViewNode extends TreeNode {
    // Matches the node again and mirrors its children anew.
    void reload();

    // Puts the node under the parent at the index (unless it is locked there) and matches it again.
    void bind(TreeNode parent, Integer index);

    void lock();

    // Matches the node and its children again and applies what changed.
    void update();

    // Mirrors the children anew, restoring the views of those that went.
    void refreshChildren();

    void collectNodes(Set<TreeNode> outSet);

    // The app called a hooked setter of the property on the node's view.
    void onMethodInvoked(ViewFactory<?, ?, ?> key, Method method);

    void onStart();

    void onStop();
}
