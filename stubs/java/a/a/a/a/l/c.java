// Stand-in for the obfuscated index library that the real product ships, which hands on to
// hnswlib-core. The ranking rules of this filter are written from FeatureSearcher.search.
package a.a.a.a.l;

import a.a.a.a.i;

import com.welrarex.middleware.bean.FeatureItem;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Sure match: a candidate this close is a near-identical picture, and its SKU is the answer.
 */
public class c {
    /** Largest distance that still counts as a near-identical picture. */
    public static final float MATCH_DISTANCE = 0.05F;

    private final Set<String> skus = new LinkedHashSet<>();

    /** Takes a candidate; candidates arrive nearest first. */
    public void a(i<FeatureItem, Float> result) {
        if (result.d() <= MATCH_DISTANCE)
            skus.add(result.f().getSku());
    }

    public boolean b() {
        return !skus.isEmpty();
    }

    /** Appends the matched SKUs, nearest first, each once. */
    public void a(List<String> out) {
        out.addAll(skus);
    }

    public void a() {
        skus.clear();
    }
}
