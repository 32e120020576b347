// Stand-in for the obfuscated index library that the real product ships, which hands on to
// hnswlib-core. The ranking rules of this filter are written from FeatureSearcher.search.
package a.a.a.a.l;

import a.a.a.a.i;

import com.welrarex.middleware.bean.FeatureItem;

/**
 * Sure match: a candidate this close is a near-identical picture, and its SKU is the answer. The
 * SKUs taken are written nearest first, each once.
 */
public class c extends a_2 {
    /** Largest distance that still counts as a near-identical picture. */
    public static final float MATCH_DISTANCE = 0.05F;

    /** Takes a candidate; candidates arrive nearest first. */
    @Override
    public void a(i<FeatureItem, Float> result) {
        if (result.d() <= MATCH_DISTANCE)
            super.a(result);
    }
}
