/*
 * Names the cloud requests; ImageUploader reports every reply with one and posts token requests by
 * name().
 */
package com.welrarex.middleware;

/**
 * The cloud requests. Activator's switch reads the ordinals, so the order is fixed.
 */
public enum Action {
    TOKEN_DEVICE,
    TOKEN_ACTIVATION,
    DEVICE_INFO,
    UPLOAD_PICTURE,
    ACTIVATION,
    UPLOAD_RECORD
}
