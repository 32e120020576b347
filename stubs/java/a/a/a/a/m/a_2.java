// Stand-in for the obfuscated index library that the real product ships; it hands on to
// hnswlib-core (com.github.jelmerk.knn.hnsw.HnswIndex).
package a.a.a.a.m;

import a.a.a.a.i;

import com.github.jelmerk.knn.DistanceFunction;
import com.github.jelmerk.knn.IndexException;
import com.github.jelmerk.knn.Item;
import com.github.jelmerk.knn.NullProgressListener;
import com.github.jelmerk.knn.ProgressListener;
import com.github.jelmerk.knn.SearchResult;
import com.github.jelmerk.knn.hnsw.HnswIndex;
import com.github.jelmerk.knn.hnsw.SizeLimitExceededException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * An HNSW index. hnswlib only marks a removed item as deleted: its slot stays in the graph and
 * still counts against maxItemCount, and re-adding the id (or the same id with a new vector) takes
 * a new slot. So clearing starts a fresh index, and when the slots run out the live items are
 * copied into a fresh index once before giving up.
 */
public class a_2<TId, TVector, TItem extends Item<TId, TVector>, TDistance> {
    private final Supplier<HnswIndex<TId, TVector, TItem, TDistance>> factory;
    private volatile HnswIndex<TId, TVector, TItem, TDistance> index;

    private a_2(Supplier<HnswIndex<TId, TVector, TItem, TDistance>> factory) {
        this.factory = factory;
        this.index = factory.get();
    }

    public static <TVector, TDistance extends Comparable<TDistance>> Builder<TVector, TDistance> a(
            int dimensions, DistanceFunction<TVector, TDistance> distance, int maxItemCount) {
        return new Builder<>(dimensions, distance, maxItemCount);
    }

    /** Adds or replaces all items on the given number of threads (hnswlib addAll). */
    public void a(Collection<TItem> items, int threads, ProgressListener listener, int interval)
            throws InterruptedException {
        ProgressListener progress = listener != null ? listener : NullProgressListener.INSTANCE;
        try {
            index.addAll(items, threads, progress, interval);
        } catch (IndexException e) {
            if (!(e.getCause() instanceof SizeLimitExceededException))
                throw e;
            compact(items);
            index.addAll(items, threads, progress, interval);
        }
    }

    /** Adds an item, or replaces the item with the same id. */
    public boolean a(TItem item) {
        try {
            return index.add(item);
        } catch (SizeLimitExceededException e) {
            try {
                compact(List.of(item));
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return false;
            }
            return index.add(item);
        }
    }

    /** Removes the item with this id; false when it is not in the index. */
    public boolean a(TId id, long version) {
        return index.remove(id, version);
    }

    /** The k nearest items, nearest first. */
    public List<i<TItem, TDistance>> a(TVector vector, int k) {
        List<SearchResult<TItem, TDistance>> found = index.findNearest(vector, k);
        List<i<TItem, TDistance>> results = new ArrayList<>(found.size());
        for (SearchResult<TItem, TDistance> result : found) {
            results.add(new i<>(result.item(), result.distance()));
        }
        return results;
    }

    /** Passes each item currently in the index to the action. */
    public void a(Consumer<TItem> action) {
        index.items().forEach(action);
    }

    /** Removes every item. */
    public void f() {
        index = factory.get();
    }

    /** The number of items currently in the index. */
    public int g() {
        return index.size();
    }

    /**
     * Copies the live items into a fresh index, which frees the slots of removed items. Items
     * with the ids about to be added are left out: replacing an item with a new vector takes a new
     * slot too.
     */
    private synchronized void compact(Collection<TItem> incoming) throws InterruptedException {
        Set<TId> ids = new HashSet<>();
        for (TItem item : incoming) {
            ids.add(item.id());
        }
        List<TItem> kept = new ArrayList<>();
        for (TItem item : index.items()) {
            if (!ids.contains(item.id()))
                kept.add(item);
        }
        HnswIndex<TId, TVector, TItem, TDistance> fresh = factory.get();
        fresh.addAll(kept);
        index = fresh;
    }

    public static final class Builder<TVector, TDistance extends Comparable<TDistance>> {
        private final int dimensions;
        private final DistanceFunction<TVector, TDistance> distance;
        private final int maxItemCount;
        private int m = HnswIndex.Builder.DEFAULT_M;
        private int ef = HnswIndex.Builder.DEFAULT_EF;
        private int efConstruction = HnswIndex.Builder.DEFAULT_EF_CONSTRUCTION;
        private boolean removeEnabled;

        private Builder(int dimensions, DistanceFunction<TVector, TDistance> distance, int maxItemCount) {
            this.dimensions = dimensions;
            this.distance = distance;
            this.maxItemCount = maxItemCount;
        }

        /** Links per node. */
        public Builder<TVector, TDistance> c(int m) {
            this.m = m;
            return this;
        }

        /** Size of the candidate list while searching. */
        public Builder<TVector, TDistance> a(int ef) {
            this.ef = ef;
            return this;
        }

        /** Size of the candidate list while adding. */
        public Builder<TVector, TDistance> b(int efConstruction) {
            this.efConstruction = efConstruction;
            return this;
        }

        /** Allows removing items. */
        public Builder<TVector, TDistance> b() {
            this.removeEnabled = true;
            return this;
        }

        /** Builds the index. */
        public <TId, TItem extends Item<TId, TVector>> a_2<TId, TVector, TItem, TDistance> c() {
            return new a_2<>(this::newIndex);
        }

        private <TId, TItem extends Item<TId, TVector>> HnswIndex<TId, TVector, TItem, TDistance> newIndex() {
            HnswIndex.Builder<TVector, TDistance> builder = HnswIndex.newBuilder(dimensions, distance, maxItemCount)
                    .withM(m)
                    .withEf(ef)
                    .withEfConstruction(efConstruction);
            if (removeEnabled)
                builder = builder.withRemoveEnabled();
            return builder.build();
        }
    }
}
