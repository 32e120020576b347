// Stand-in for a result filter of the index library that the real product ships (its index is
// hnswlib-core's). The ranking rules of this filter are written from FeatureSearcher.search.
package com.welrarex.middleware.core;

import com.github.jelmerk.knn.SearchResult;
import com.welrarex.middleware.bean.FeatureItem;

/**
 * Sure match: a candidate this close is a near-identical picture, and its SKU is the answer. The
 * SKUs taken are written nearest first, each once.
 */
public class SureMatchFilter extends FallbackFilter {
    /** Largest distance that still counts as a near-identical picture. */
    public static final float MATCH_DISTANCE = 0.05F;

    /** Takes a candidate; candidates arrive nearest first. */
    @Override
    public void offer(SearchResult<FeatureItem, Float> result) {
        if (result.distance() <= MATCH_DISTANCE)
            super.offer(result);
    }
}
