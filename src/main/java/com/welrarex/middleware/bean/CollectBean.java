/*
 * Plain holder for a candidate picture's path and its hit and preparation flags.
 */
package com.welrarex.middleware.bean;

/**
 * One search candidate handed to the data collector.
 */
public class CollectBean {
    public boolean hit;
    public String path;
    public boolean preparation;
}
