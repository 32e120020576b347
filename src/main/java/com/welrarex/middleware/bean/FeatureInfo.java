/*
 * Gathers FeatureItems for building the index and sorts their ids into per-SKU pools. add appends
 * every item to items and files an Info (id plus angle) in the fixed or the dynamic map under the
 * item's SKU. Both getters return the live maps rather than copies, so callers change the same
 * sets.
 */
package com.welrarex.middleware.bean;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The features read for the index, with each SKU's fixed pool (the best pictures) and dynamic
 * pool of ids.
 */
public class FeatureInfo {

    /**
     * Orders ids as numbers, oldest first, so the oldest entry is the one dropped when a pool is
     * full.
     */
    public static final Comparator<Info> comparator =
            (a, b) -> Long.compare(Long.parseLong(a.id), Long.parseLong(b.id));

    /**
     * Holds every added item in insertion order, whichever pool it went to, including items whose
     * id a pool already held.
     */
    public final List<FeatureItem> items = new ArrayList<>();
    private final Map<String, SortedSet<Info>> dynamicMap = new HashMap<>();
    private final Map<String, SortedSet<Info>> fixedMap = new HashMap<>();

    public static class Info {
        public String id;
        public float score;
    }

    /**
     * Angle 1 puts the item in its SKU's fixed pool, any other value in the dynamic pool.
     */
    public void add(FeatureItem item, float angle) {
        // This is an exact float test: 1.0 goes to the fixed pool, while 0.99 or 2 go to the
        // dynamic one.
        boolean fixed = angle == 1;
        Info info = new Info();
        info.id = item.getId();
        info.score = angle;
        Map<String, SortedSet<Info>> map = fixed ? fixedMap : dynamicMap;
        // Ids are compared as longs, so "9" sorts before "10", and an id that is not a whole
        // number makes this add throw NumberFormatException.
        SortedSet<Info> pool = map.get(item.getSku());
        if (pool == null) {
            pool = new TreeSet<>(comparator);
            map.put(item.getSku(), pool);
        }
        // The TreeSet treats an Info with an id already present as a duplicate and keeps the first
        // one, but the item is still added to items.
        pool.add(info);
        item.setDynamic(!fixed);
        items.add(item);
    }

    public Map<String, SortedSet<Info>> getDynamicMap() {
        return dynamicMap;
    }

    public Map<String, SortedSet<Info>> getFixedMap() {
        return fixedMap;
    }
}
