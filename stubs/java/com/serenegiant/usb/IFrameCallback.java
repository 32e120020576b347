package com.serenegiant.usb;

import java.nio.ByteBuffer;

/**
 * A plain stand-in for the UVC camera library (a USB device driver that cannot be had here), over
 * Android's UsbManager: receives preview frames.
 */
public interface IFrameCallback {

    void onFrame(ByteBuffer frame);
}
