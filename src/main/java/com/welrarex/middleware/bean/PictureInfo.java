/*
 * Mutable holder for one picture and its feature. The getters are named for the feature side:
 * getId returns the fid and getAngle returns the scores value. Neither fid nor scores has a getter
 * under its own name.
 */
package com.welrarex.middleware.bean;

/**
 * A PIC row joined with its FRESH row: the fid is the feature's id and the scores its angle.
 */
public class PictureInfo {
    private String sku;
    private String path;
    private float scores;
    private String fid;

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setScores(float scores) {
        this.scores = scores;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getId() {
        return fid;
    }

    public float getAngle() {
        return scores;
    }
}
