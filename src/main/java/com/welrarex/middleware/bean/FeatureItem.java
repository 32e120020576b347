/*
 * Adapts a stored feature to the knn library's Item type, keyed by id() with vector() as the
 * searched data. Only sku, dynamic and weight can change after construction, so setSku relabels an
 * item without changing its key.
 */
package com.welrarex.middleware.bean;

import com.github.jelmerk.knn.Item;

/**
 * One feature vector of a SKU, as the index holds it. The id is the FRESH row id.
 */
public class FeatureItem implements Item<String, float[]> {
    private String sku;
    private final float[] vector;
    private final String id;
    private boolean dynamic;
    private int weight;

    public FeatureItem(String sku, float[] vector, String id) {
        this.sku = sku;
        this.vector = vector;
        this.id = id;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public float[] vector() {
        return vector;
    }

    @Override
    public int dimensions() {
        return vector.length;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getId() {
        return id;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    @Override
    public String toString() {
        // E.g. SKU A12 with id 37 prints A12#37.
        return sku + "#" + id;
    }
}
