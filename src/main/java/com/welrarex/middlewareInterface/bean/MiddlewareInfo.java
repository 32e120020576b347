/*
 * Plain data holder filled through its setters. Only isActivator derives anything, by comparing
 * expireTime with the clock.
 */
package com.welrarex.middlewareInterface.bean;

/**
 * What getMiddlewareInfo reports about the middleware and the device.
 */
public class MiddlewareInfo {
    private String ver;
    /**
     * Held in epoch milliseconds, since isActivator compares it with System.currentTimeMillis. The
     * default of 0 therefore reads as expired.
     */
    private long expireTime;
    private String deviceSerial;
    private String sdk;
    private String cpuArch;
    private String firmware;
    /**
     * Kept as text, unlike expireTime, so any parsing into a number is up to the reader.
     */
    private String featureCount;

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    /**
     * Activated while the licence's expiry lies ahead.
     */
    public boolean isActivator() {
        // The comparison is strict, so an expiry equal to the current time already counts as
        // lapsed. The answer can change over time with no setter being called.
        return expireTime > System.currentTimeMillis();
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public String getSdk() {
        return sdk;
    }

    public void setSdk(String sdk) {
        this.sdk = sdk;
    }

    public String getCpuArch() {
        return cpuArch;
    }

    public void setCpuArch(String cpuArch) {
        this.cpuArch = cpuArch;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public String getFeatureCount() {
        return featureCount;
    }

    public void setFeatureCount(String featureCount) {
        this.featureCount = featureCount;
    }
}
