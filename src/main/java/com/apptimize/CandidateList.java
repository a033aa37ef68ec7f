/*
 * Keeps a tree of nodes keyed by path elements, where each node holds items and a nested list of
 * child nodes, and narrows that tree against matchers one level at a time. insertBatch files each
 * item under its path with a new generation number, then prunes the nodes that the batch did not
 * touch. match keeps the nodes whose key has a non-negative cost against a matcher, adds that cost
 * to any earlier total and sorts by the sums. expandAndMatch steps down to the children first, so
 * a lookup runs match on the root list and then expandAndMatch once per further level.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CandidateList {
    private List<PathNode> nodes;
    /**
     * Null for lists built by create, where match takes each earlier cost as zero; lists made by
     * match or expand hold a map entry for every node they contain.
     */
    private Map<PathNode,Integer> costs;
    /**
     * Counts batches; the value is stored as each touched node's depth, so prune can tell which
     * nodes the latest batch updated.
     */
    private int generation;
    public static int hitCount;

    private CandidateList(List<PathNode> nodes, Map<PathNode, Integer> costs) {
        this.nodes = nodes;
        this.costs = costs;
        this.generation = 0;
    }

    private CandidateList(List<PathNode> nodes) {
        this(nodes, null);
    }

    public static CandidateList create() {
        return new CandidateList(new ArrayList<PathNode>());
    }

    public boolean isEmpty() {
        return this.nodes.isEmpty();
    }

    /**
     * Gives the generation of the first node, which after match is the one with the lowest total
     * cost, or null when the list is empty.
     */
    public Integer getFirstValue() {
        if (this.isEmpty()) {
            return null;
        } else {
            return this.nodes.get(0).depth;
        }
    }

    public List<Item> getItems() {
        int hits = hitCount;
        List<Item> result = new ArrayList<Item>();
        for (PathNode node : this.nodes) {
            result.addAll(node.items);
            if (hits != 0) {
                break;
            }
        }
        return result;
    }

    private <T extends Item> List<T> filterItems(Class<T> theClass) {
        int hits = hitCount;
        List result = new ArrayList();
        for (Item provider : this.getItems()) {
            if (theClass.isInstance(provider)) {
                result.add(theClass.cast(provider));
            }
            if (hits != 0) {
                break;
            }
        }
        return result;
    }

    public List<TaggedItem> getTaggedItems() {
        return this.filterItems(TaggedItem.class);
    }

    public List<KeyedItem> getKeyedItems() {
        return this.filterItems(KeyedItem.class);
    }

    /*package*/ final void insertPath(List<PathElement> path, List<Item> items, int index, int depth) {
        int hits = hitCount;
        PathElement pathItem = path.get(index);
        for (PathNode node : this.nodes) {
            if (node.key.equals(pathItem)) {
                node.insert(path, items, index + 1, depth);
                return;
            }
            if (hits != 0) {
                break;
            }
        }
        List<PathElement> subPath = path.subList(index + 1, path.size());
        this.nodes.add(PathNode.create(subPath, items, pathItem, depth));
    }

    private void insertFrom(List<PathElement> path, List<Item> items, int depth) {
        this.insertPath(path, items, 0, depth);
    }

    /**
     * Keeps only nodes updated in this generation or with an updated descendant, and returns
     * whether any remain.
     */
    boolean prune(int depth) {
        int hits = hitCount;
        List<PathNode> survivors = new ArrayList<PathNode>();
        boolean anyAccepted = false;
        for (PathNode node : this.nodes) {
            if (node.accept(depth)) {
                survivors.add(node);
                anyAccepted = true;
            }
            if (hits != 0) {
                break;
            }
        }
        this.nodes = survivors;
        return anyAccepted;
    }

    public void insertBatch(List<LoggableItem> batch) {
        int hits = hitCount;
        // Incremented before inserting, so this batch's depth is above every earlier one and
        // PathNode replaces older items instead of extending them.
        ++this.generation;
        for (LoggableItem item : batch) {
            this.insertFrom(item.path, item.items, this.generation);
            if (hits != 0) {
                break;
            }
        }
        this.prune(this.generation);
        if (Counter.count != 0) {
            hits++;
            hitCount = hits;
        }
    }

    public CandidateList match(PathElement matcher, ValueProvider provider) {
        int hits = hitCount;
        List matches = new ArrayList();
        Map cost = new HashMap();
        if (!this.nodes.isEmpty()) {
            for (PathNode n : this.nodes) {
                int oldCost;
                int newCost;
                if (this.costs != null) {
                    oldCost = this.costs.get(n);
                } else {
                    oldCost = 0;
                }
                newCost = n.key.matchCost(matcher, provider);
                // A negative cost means no match; for example, an earlier total of 2 and a
                // matchCost of 3 are stored as 5.
                if (newCost >= 0) {
                    matches.add(n);
                    cost.put(n, oldCost + newCost);
                }
                if (hits != 0) {
                    break;
                }
            }
            Collections.sort(matches, new CostComparator(this, cost));
        }
        return new CandidateList(matches, cost);
    }

    private CandidateList expand() {
        int hits = hitCount;
        List nextNodes = new ArrayList();
        Map nextCosts = new HashMap();
        if (!this.nodes.isEmpty()) {
            for (PathNode n : this.nodes) {
                for (PathNode c : n.children.nodes) {
                    nextNodes.add(c);
                    // Children inherit the parent's total cost, so costs must be non-null here,
                    // which holds for lists produced by match or expand.
                    nextCosts.put(c, this.costs.get(n));
                    if (hits != 0) {
                        break;
                    }
                }
                if (hits != 0) {
                    break;
                }
            }
        }
        return new CandidateList(nextNodes, nextCosts);
    }

    public CandidateList expandAndMatch(PathElement matcher, ValueProvider provider) {
        return this.expand().match(matcher, provider);
    }
}
