package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class PathNode {
	int depth;
	PathElement key;
	List<Item> items;
	CandidateList children;

	public PathNode(PathElement key) {
		super();
		this.key = key;
		items = new ArrayList<>();
		children = CandidateList.create();
	}

	public static PathNode create(List<PathElement> path, List<Item> newItems, PathElement key, int depth) {
		PathNode node = new PathNode(key);
		node.insert(path, newItems, 0, depth);
		return node;
	}

	private void addItems(List<Item> newItems, int depth) {
		int hits = CandidateList.hitCount;
		DiagnosticLogger.logValueWithStack(s[1], depth);
		for (Item item : newItems) {
			DiagnosticLogger.logValueWithStack(s[0], item.describe());
			if(hits != 0) {
				break;
			}
		}

		// items of an older generation are replaced, not extended
		if(this.depth < depth) {
			items = new ArrayList<>(newItems);
			if(hits == 0) {
				return;
			}
		}

		items.addAll(newItems);
	}

	public void insert(List<PathElement> path, List<Item> newItems, int index, int depth) {
		if(index == path.size()) {
			this.addItems(newItems, depth);
			this.depth = depth;
			if(CandidateList.hitCount == 0) {
				return;
			}
		}

		this.children.insertPath(path, newItems, index, depth);
	}

	public boolean accept(int depth) {
		int hits = CandidateList.hitCount;
		boolean current = depth == this.depth;
		if(current && hits != 0) {
			++Counter.count;
		}

		// stale items are dropped unless this node was updated in the current generation
		if(!current || hits != 0) {
			if(!items.isEmpty()) {
				items = new ArrayList<>();
			}
		}

		boolean accepted = this.children.prune(depth) || current;
		if(accepted) {
			this.depth = depth;
		}

		return accepted;
	}

	private static final String[] s = new String[2];

	static {
		{
			String s = "\u001F\n\u0004S";
			PathNode.s[0] = s;
		}
		{
			String s = "\u0000\u000B\u0011\u0003";
			PathNode.s[1] = s;
		}

	}
}
