/*
 * Options for a recognition call, held as mutable fields that start at their defaults.
 */
package com.welrarex.middlewareInterface.bean;

/**
 * How recognize answers: at most top_k SKUs, sv ranks the candidates through the result filters,
 * accurate waits for a steady frame. The defaults are those of a null config.
 */
public class RecognizeConfig {
    /**
     * No bound is applied here, so zero or a negative top_k passes through unchanged to whoever
     * reads it.
     */
    private int top_k = 5;
    private boolean sv = true;
    private boolean accurate = false;

    public int getTop_k() {
        return top_k;
    }

    public void setTop_k(int top_k) {
        this.top_k = top_k;
    }

    public boolean isSv() {
        return sv;
    }

    public void setSv(boolean sv) {
        this.sv = sv;
    }

    public boolean isAccurate() {
        return accurate;
    }

    public void setAccurate(boolean accurate) {
        this.accurate = accurate;
    }
}
