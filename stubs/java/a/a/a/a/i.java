// Stand-in for the obfuscated index library that the real product ships; it hands on to
// hnswlib-core (com.github.jelmerk.knn).
package a.a.a.a;

/**
 * One search result: an item and its distance to the query.
 */
public class i<TItem, TDistance> {
    private final TItem item;
    private final TDistance distance;

    public i(TItem item, TDistance distance) {
        this.item = item;
        this.distance = distance;
    }

    public TDistance d() {
        return distance;
    }

    public TItem f() {
        return item;
    }

    @Override
    public String toString() {
        return item + "=" + distance;
    }
}
