// Stand-in for a result filter of the index library that the real product ships (its index is
// hnswlib-core's). The ranking rules of this filter are written from FeatureSearcher.search.
package com.welrarex.middleware.core;

import com.github.jelmerk.knn.SearchResult;
import com.welrarex.middleware.bean.FeatureItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Weighted vote: each candidate adds its weight to its SKU, and a SKU whose total reaches the
 * limit decides the search.
 */
public class VoteFilter {
    private final int limit;
    // Insertion order is the order the SKUs were first seen, which breaks ties.
    private final Map<String, Integer> totals = new LinkedHashMap<>();
    private boolean reached;

    public VoteFilter(int limit) {
        this.limit = limit;
    }

    /** Takes a candidate; returns true once some SKU reached the limit, so reading can stop. */
    public boolean offer(SearchResult<FeatureItem, Float> result) {
        int total = totals.merge(result.item().getSku(), result.item().getWeight(), Integer::sum);
        if (total >= limit)
            reached = true;
        return reached;
    }

    public boolean hasAnswer() {
        return reached;
    }

    /** Appends the SKUs by total weight, highest first; equal totals keep first-seen order. */
    public void writeTo(List<String> out) {
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(totals.entrySet());
        // List.sort is stable, so ties stay in first-seen order.
        entries.sort((x, y) -> Integer.compare(y.getValue(), x.getValue()));
        for (Map.Entry<String, Integer> entry : entries) {
            out.add(entry.getKey());
        }
    }

    public void reset() {
        totals.clear();
        reached = false;
    }
}
