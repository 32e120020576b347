/*
 * Plain holder for one day's usage: time, count and success. These match the same-named parameters
 * of ImageUploader's record upload.
 */
package com.welrarex.middleware.bean;

/**
 * One day's usage record (a RECORD row).
 */
public class UploadRecord {
    private String time;
    private int count;
    private int success;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }
}
