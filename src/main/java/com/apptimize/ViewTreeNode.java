/*
 * Mirrors one Android View as a node in a tree of ViewNodes and holds only a weak reference to the
 * view. Each node builds a CandidateList snapshot by having its parent's snapshot expandAndMatch a
 * ViewTarget made from the view's class and child index. It then updates its children, dispatches
 * the matched actions and posts a binding task through the ActivityTracker. Expected property
 * values are kept per ViewFactory and reapplied whenever the live view differs. Method-invocation
 * callbacks trigger refreshes, and the updating flag and pendingKeys stop these from re-entering.
 * The tree can also be written out as JSON, with geometry, targets and attributes for each view.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTreeNode implements ViewNode {

    static final String TAG = ViewTreeNode.class.getSimpleName();

    /**
     * Weak, so the node does not keep a removed view alive; once it is cleared, methods that need
     * the view return early or give empty results.
     */
    private final WeakReference<View> viewRef;
    private TreeNode parentNode;
    /**
     * Together with parentNode, fixes this node's place in the tree; both feed createTarget and
     * getTargets, and bind leaves them unchanged after lock.
     */
    private Integer index;
    private final NodeFactory factory;
    private List<ViewNode> children;
    private boolean locked = false;
    /**
     * Starts empty, so the first applySnapshot that also receives an empty list returns without
     * doing anything.
     */
    CandidateList snapshot;
    private Integer snapshotId = null;
    /**
     * Tagged items from the last applied snapshot; onStart and onStop scan them for matching
     * events.
     */
    private List<TaggedItem> bindings = new ArrayList<TaggedItem>();
    private final ActivityTracker scheduler;
    private final ActionDispatcher dispatcher;
    final ViewPropertyRegistry attributeReader;
    /**
     * Desired value for each ViewFactory; applyValues compares each one with the live view, and
     * attachValues reports it in place of the value read from the view.
     */
    Map<ViewFactory<?,?,?>, Object> expectedValues;
    /**
     * True while applyValues runs, so onMethodInvoked ignores callbacks caused by the node's own
     * value changes.
     */
    boolean updating = false;
    /**
     * Keys whose onMethodInvoked call is still in progress, so a nested callback for the same key
     * returns at once.
     */
    private Set<ViewFactory<?,?,?>> pendingKeys = new HashSet<ViewFactory<?, ?, ?>>();

    public ViewTreeNode(View view, TreeNode parentNode, Integer index, NodeFactory factory) {
        boolean flowFlag = NodeFactory.flowFlag;
        this.viewRef = new WeakReference<View>(view);
        this.parentNode = parentNode;
        this.index = index;
        this.expectedValues = new HashMap<ViewFactory<?, ?, ?>, Object>();
        this.factory = factory;
        this.attributeReader = factory.getPropertyRegistry();
        this.scheduler = factory.getActivityTracker();
        this.dispatcher = factory.getDispatcher();
        this.children = new ArrayList<ViewNode>();
        // Children and snapshot start empty; children are filled only by reload or
        // refreshChildren.
        this.snapshot = CandidateList.create();
        if (flowFlag) {
            Counter.count++;
        }
    }

    @Override
    public void reload() {
        // update runs before the child list is rebuilt, so the child.update calls inside
        // applySnapshot reach the old children, not the new ones.
        update();
        children = collectChildren();
    }

    @Override
    public void bind(TreeNode parent, Integer index) {
        // A locked node keeps its parent and index but still rebuilds its snapshot.
        if (!locked) {
            this.parentNode = parent;
            this.index = index;
        }
        update();
    }

    @Override
    public void lock() {
        locked = true;
    }

    /**
     * Needs a non-null parentNode while the view is alive, because matching is done by the
     * parent's snapshot; a cleared view yields an empty list.
     */
    private CandidateList buildSnapshot() {
        final View view = viewRef.get();
        if (view == null) {
            return CandidateList.create();
        } else {
            ViewValueResolver resolver = new ViewValueResolver(attributeReader, view, expectedValues);
            ViewTarget target = createTarget(view);
            return parentNode.getSnapshot().expandAndMatch(target, resolver);
        }

    }

    @Override
    public void update() {
        applySnapshot(buildSnapshot());
    }

    private void applySnapshot(CandidateList newList) {
        boolean flowFlag = NodeFactory.flowFlag;
        // Returns only when both the old and new lists are empty; a change from non-empty to empty
        // still runs, so the bindings are replaced.
        if (snapshot.isEmpty() && newList.isEmpty()) {
            return;
        }
        // Logs the size of the old snapshot, because the assignment comes after this line.
        DiagnosticLogger.logValueWithStack(strings[1] + index + strings[2] + snapshot.getItems().size(), viewRef.get());
        // Set before the children update, since each child's buildSnapshot reads this node's
        // getSnapshot.
        snapshot = newList;

        for (ViewNode child : children) {
            child.update();
            // With NodeFactory.flowFlag set, this loop and the node's other loops stop after their
            // first element.
            if (flowFlag) {
                break;
            }
        }

        for (final Item candidate : snapshot.getItems()) {
            DiagnosticLogger.logValue(strings[0], candidate);
            dispatcher.dispatch(candidate.getAction());
            if (flowFlag) {
                break;
            }
        }

        bindings = snapshot.getTaggedItems();
        // The binding task is posted only after bindings has been replaced, so it reads the new
        // tagged items.
        scheduleLayoutUpdate();

        snapshotId = newList.getFirstValue();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return buildJson();
    }

    /**
     * Builds one node per accepted child, passing the child's position in the ViewGroup as its
     * index; if the factory rejects the middle one of three children, the nodes get indexes 0 and
     * 2. A cleared view or a view that is not a ViewGroup gives an empty list.
     */
    protected List<ViewNode> collectChildren() {
        boolean flowFlag = NodeFactory.flowFlag;
        List<ViewNode> children = new ArrayList<ViewNode>();
        View view = viewRef.get();
        if (view == null) { return children; }
        if (view instanceof ViewGroup) {
            ViewGroup container = (ViewGroup)view;
            for (int i = 0, count = container.getChildCount(); i < count; i++) {
                if (factory.accepts(container.getChildAt(i)) || flowFlag) {
                    children.add(factory.createNode(container.getChildAt(i), this, i));
                }
                if (flowFlag) {
                    break;
                }
            }
        }
        return children;
    }

    @Override
    public void refreshChildren() {
        boolean flowFlag = NodeFactory.flowFlag;
        List<ViewNode> previous = children;
        children = collectChildren();
        // Collected after children is replaced, so the set holds the new subtree; each old child
        // then reapplies its values only if it is no longer in that set.
        Set<TreeNode> oldSet = new HashSet<TreeNode>();
        this.collectNodes(oldSet);

        for (ViewNode child : previous) {
            child.propagate(false, oldSet);
            if (flowFlag) {
                break;
            }
        }
    }

    @Override
    public void collectNodes(Set<TreeNode> outSet) {
        boolean flowFlag = NodeFactory.flowFlag;
        for (ViewNode child : children) {
            outSet.add(child);
            child.collectNodes(outSet);
            if (flowFlag) {
                break;
            }
        }
    }

    //region JSON Serialization
    //----------------------------------------------------------------------------------------------

    private JSONObject buildJson() throws JSONException {
        boolean flowFlag = NodeFactory.flowFlag;
        // Called even when the view has been cleared; in that case the result is an empty JSON
        // object.
        scheduler.beforeSerialize();
        final View view = viewRef.get();
        if (view == null) {
            return new JSONObject();
        }
        JSONObject viewJSON = buildViewJson(view);
        JSONArray childrenJSONArray = new JSONArray();

        JSONArray attributesJSONArray = attributeReader.collectViewProperties(view);
        // Expected values are merged in before the attribute count is checked and before the
        // children are serialised.
        attachValues(view, attributesJSONArray);

        if (attributesJSONArray.length() == 0) {
            DebugLogger.logVerboseTagged(TAG, strings[9] + view.getClass().getName());
        }

        for (TreeNode child : children) {
            childrenJSONArray.put(child.toJson());
            if (flowFlag) {
                break;
            }
        }

        viewJSON.put(strings[10], childrenJSONArray);
        viewJSON.put(strings[11], attributesJSONArray);

        return viewJSON;
    }

    /**
     * Finds each attribute's ViewFactory by name and writes the expected value if one exists,
     * otherwise the value read from the view; if expectedValues maps that factory to 12 while the
     * view reads 10, the output holds 12.
     */
    private void attachValues(View view, JSONArray attributesJSONArray) throws JSONException {
        boolean flowFlag = NodeFactory.flowFlag;
        for(int i = 0; i < attributesJSONArray.length(); i++) {
            JSONObject attribute = attributesJSONArray.getJSONObject(i);
            ViewFactory<?, ?, ?> factory = attributeReader.find(view, attribute.getString(strings[15]));
            Object value;
            if (expectedValues.containsKey(factory)) {
                value = expectedValues.get(factory);
                if (flowFlag) {
                    value = attribute.get(strings[14]);
                }
            } else {
                value = attribute.get(strings[14]);
            }
            attribute.put(strings[13], value);
            if (flowFlag) {
                break;
            }
        }
    }

    @Override
    public CandidateList getSnapshot() {
        return snapshot;
    }

    @Override
    public List<ViewTarget> getTargets() {
        View view = viewRef.get();
        if (view == null) {
            return new ArrayList<ViewTarget>();
        } else {
            // Appends this view's target to the list returned by the parent, so each ancestor's
            // target comes before this node's; a cleared view gives an empty list and drops the
            // ancestors' targets too.
            List<ViewTarget> targets = parentNode.getTargets();
            targets.add(createTarget(view));
            return targets;
        }
    }

    protected ViewTarget createTarget(View view) {
        // A target is the view's class, a constant name string and the index given by the parent.
        return ViewTarget.create(view.getClass(), strings[3], index);
    }

    private JSONObject buildViewJson(View view) throws JSONException {
        // Left and top add this offset to the view's own coordinates; getLeft 10 with offset.x 40
        // is written as 50.
        Point offset = ViewMetrics.offsetOf(view);
        JSONObject viewJSON = new JSONObject();
        // The description is included only when the debug setting is on, and JSONObject.quote
        // escapes it first.
        if (DebugSettings.includeViewDescriptions) {
            viewJSON.put(strings[25], JSONObject.quote(view.toString()));
        }
        viewJSON.put(strings[22], view.getLeft() + offset.x);
        viewJSON.put(strings[18], view.getClass().getName());
        viewJSON.put(strings[24], ViewTarget.serialize(getTargets()));
        viewJSON.put(strings[26], getClickTags(view));
        viewJSON.put(strings[23], buildViewData(view));
        viewJSON.put(strings[20], view.getWidth());
        viewJSON.put(strings[21], view.getTop() + offset.y);
        viewJSON.put(strings[16], view.getHeight());
        viewJSON.put(strings[17], ViewMetrics.describe(view));
        if (view instanceof ViewGroup) {
            viewJSON.put(strings[19], ViewGroupInspector.describeChildren((ViewGroup)view));
        }
        return viewJSON;
    }

    private JSONObject buildViewData(View view) {
        return new ViewDetailsJson(this, view);
    }

    protected JSONArray getClickTags(View view) {
        JSONArray tags = new JSONArray();
        // Clickable views get one tag; other views get an empty array.
        if (view.isClickable()) {
            tags.put(strings[5]);
        }
        return tags;
    }

    //----------------------------------------------------------------------------------------------
    //endregion

    //region Value Application
    //----------------------------------------------------------------------------------------------

    @Override
    public void propagate(boolean force, Set<TreeNode> oldSet) {
        boolean flowFlag = NodeFactory.flowFlag;
        // force overrides the lock; a locked node that is not forced skips its own values and its
        // whole subtree, and children are always called with force false.
        if (!locked || force) {
            if (!oldSet.contains(this)) {
                applyAllValues();
            }

            for (TreeNode child : children) {
                child.propagate(false, oldSet);
                if (flowFlag) {
                    break;
                }
            }
        }
    }

    private void applyAllValues() {
        // An empty set means no factory is skipped.
        applyValues(Collections.<ViewFactory>emptySet());
    }

    private void applyValues(Collection<ViewFactory> ignoredFactories) {
        boolean flowFlag = NodeFactory.flowFlag;
        // beforeApply runs before the view is checked, so it is called even when the view has been
        // cleared.
        scheduler.beforeApply();
        final View view = viewRef.get();
        if (view == null) { return; }

        // The previous flag is restored in finally, so nested calls and exceptions leave updating
        // as it was.
        boolean oldUpdating = updating;
        updating = true;
        try {
            if (!expectedValues.isEmpty()) {
                for (Map.Entry<ViewFactory<?, ?, ?>, Object> entry : expectedValues.entrySet()) {
                    @SuppressWarnings("unchecked")
                    ViewFactory<View, ?, ?> applicator = (ViewFactory<View, ?, ?>)entry.getKey();
                    if (ignoredFactories.contains(applicator) && !flowFlag) {
                        continue;
                    }
                    boolean changed;
                    try {
                        // A failed read counts as a change, so the value is posted again rather
                        // than left alone.
                        changed = !Utils.valuesEqual(applicator.getValue(view), entry.getValue());
                    } catch (PropertyAccessException e) {
                        changed = true;
                        DebugLogger.logWarning(TAG, strings[7] + applicator.getName(), e);
                    } catch (JSONException e) {
                        changed = true;
                        DebugLogger.logWarning(TAG, strings[8] + applicator.getName(), e);
                    }
                    if (changed) {
                        // The value is applied by a task posted to the view, not here, and only
                        // for entries that differ from the live value.
                        scheduler.postToView(view, new ValueApplyTask(this, applicator, view, entry.getValue()));
                    }
                    if (flowFlag) {
                        return;
                    }
                }
            }
        } finally {
            updating = oldUpdating;
        }
    }

    private void scheduleValueUpdate(final ViewFactory<?,?,?> property) {
        // Must run on the main thread or it throws; properties that are not tracked and cleared
        // views are ignored.
        if (!ApptimizeUtils.isMainThread()) {
            throw new IllegalStateException(strings[6]);
        }
        if (!expectedValues.containsKey(property)) { return; }
        final View view = this.viewRef.get();
        if (view == null) { return; }
        scheduler.post(new ValueRefreshTask(this, property, view));
    }

    private void scheduleLayoutUpdate() {
        final View view = this.viewRef.get();
        if (view == null) { return; }
        scheduler.postToView(view, new ViewBindingTask(this, view));
    }

    //----------------------------------------------------------------------------------------------
    //endregion

    @Override
    public void onMethodInvoked(final ViewFactory<?,?,?> key, final Method method) {
        // Ignores callbacks made while values are being applied, and nested ones for the same key;
        // the finally block removes the key even if update throws.
        if (updating) { return; }
        if (pendingKeys.contains(key)) { return; }
        try {
            pendingKeys.add(key);
            if (DebugSettings.traceMethodCalls) {
                MethodTracer.trace(key, method);
            }
            // The refresh task is posted before update rebuilds the snapshot.
            scheduleValueUpdate(key);
            update();
        } finally {
            pendingKeys.remove(key);
        }
    }

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }

    @Override
    public void onStart() {
        boolean flowFlag = NodeFactory.flowFlag;
        for (TaggedItem binding : bindings) {
            // Dispatches only the bindings whose event equals strings[4]; onStop does the same
            // with strings[12].
            if (binding.getEvent().equals(strings[4])) {
                dispatcher.dispatch(binding.getAction());
            }
            if (flowFlag) {
                break;
            }
        }
    }

    @Override
    public void onStop() {
        boolean flowFlag = NodeFactory.flowFlag;
        for (TaggedItem binding : bindings) {
            if (binding.getEvent().equals(strings[12])) {
                dispatcher.dispatch(binding.getAction());
            }
            if (flowFlag) {
                break;
            }
        }
    }

    // Applies the node's expected values, skipping the given factories
    static void applyValuesOf(ViewTreeNode node, Collection ignoredFactories) {
        // Lets package code call the private applyValues; the raw Collection is passed through as
        // it is.
        node.applyValues(ignoredFactories);
    }

    //region String Constants
    //----------------------------------------------------------------------------------------------
    static final String[] strings;
    //----------------------------------------------------------------------------------------------
    //endregion

    // Decodes the XOR-encoded string constants
    static {
        // Holds 27 entries, used as log text, JSON keys and event names by the indexes seen above.
        String[] encodedStrings = {
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        String[] rawStrings = new String[encodedStrings.length];
        for (int idx = 0; idx < encodedStrings.length; idx++) {
            char[] stringChars = encodedStrings[idx].toCharArray();
            int length = stringChars.length;
            int i = 0;
            // Each character is XORed with one of five key values chosen by its position modulo 5,
            // using this class's own key values.
            while (length > i) {
                char currentChar = stringChars[i];
                int xorByte;
                switch (i % 5) {
                    case 0:
                        xorByte = 2;
                        break;
                    case 1:
                        xorByte = 63;
                        break;
                    case 2:
                        xorByte = 35;
                        break;
                    case 3:
                        xorByte = 90;
                        break;
                    default:
                        xorByte = 45;
                        break;
                }
                stringChars[i] = (char) (currentChar ^ xorByte);
                i++;
            }
            rawStrings[idx] = new String(stringChars).intern();
        }
        strings = rawStrings;
    }
}
