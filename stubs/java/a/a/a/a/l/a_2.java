// Stand-in for the obfuscated index library that the real product ships, which hands on to
// hnswlib-core. The ranking rules of this filter are written from FeatureSearcher.search.
package a.a.a.a.l;

import a.a.a.a.i;

import com.welrarex.middleware.bean.FeatureItem;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Fallback: the SKUs of all candidates, in order of first appearance.
 */
public class a_2 {
    private final Set<String> skus = new LinkedHashSet<>();

    /** Takes a candidate; candidates arrive nearest first. */
    public void a(i<FeatureItem, Float> result) {
        skus.add(result.f().getSku());
    }

    public boolean b() {
        return !skus.isEmpty();
    }

    /** Appends the SKUs in order of first appearance, each once. */
    public void a(List<String> out) {
        out.addAll(skus);
    }

    public void a() {
        skus.clear();
    }
}
