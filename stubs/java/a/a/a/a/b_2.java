// Stand-in for the obfuscated index library that the real product ships; it hands on to
// hnswlib-core (com.github.jelmerk.knn).
package a.a.a.a;

import com.github.jelmerk.knn.DistanceFunction;
import com.github.jelmerk.knn.DistanceFunctions;

/**
 * The distance functions.
 */
public final class b_2 {
    /** Cosine distance between float vectors: 0 for the same direction, up to 2. */
    public static final DistanceFunction<float[], Float> a = DistanceFunctions.FLOAT_COSINE_DISTANCE;

    private b_2() {
    }
}
