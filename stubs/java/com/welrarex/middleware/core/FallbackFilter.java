// Stand-in for a result filter of the index library that the real product ships (its index is
// hnswlib-core's). The ranking rules of this filter are written from FeatureSearcher.search.
package com.welrarex.middleware.core;

import com.github.jelmerk.knn.SearchResult;
import com.welrarex.middleware.bean.FeatureItem;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Fallback: the SKUs of all candidates, in order of first appearance.
 */
public class FallbackFilter {
    private final Set<String> skus = new LinkedHashSet<>();

    /** Takes a candidate; candidates arrive nearest first. */
    public void offer(SearchResult<FeatureItem, Float> result) {
        skus.add(result.item().getSku());
    }

    public boolean hasAnswer() {
        return !skus.isEmpty();
    }

    /** Appends the SKUs in order of first appearance, each once. */
    public void writeTo(List<String> out) {
        out.addAll(skus);
    }

    public void reset() {
        skus.clear();
    }
}
