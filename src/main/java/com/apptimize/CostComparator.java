package com.apptimize;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders a candidate list's matched path nodes by their match cost, the dearest first: the
 * closest match comes last, so that its values are applied last and hold.
 */
class CostComparator implements Comparator<PathNode> {
    final CandidateList list;
    private final Map<PathNode, Integer> costs;

    CostComparator(CandidateList list, Map<PathNode, Integer> costs) {
        this.list = list;
        this.costs = costs;
    }

    @Override
    public int compare(PathNode a, PathNode b) {
        return Integer.compare(costs.get(b), costs.get(a));
    }
}
