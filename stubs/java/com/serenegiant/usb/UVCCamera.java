package com.serenegiant.usb;

import android.view.Surface;

import java.util.Arrays;

/**
 * A plain stand-in for the UVC camera library (a USB device driver that cannot be had here), over
 * Android's UsbManager. No device sends frames, so the frame stays black: luma 0 and neutral
 * chroma 128.
 */
public class UVCCamera {

    private USBMonitor.UsbControlBlock ctrlBlock;
    private IFrameCallback frameCallback;
    private Surface previewSurface;
    private int brightness;
    private boolean previewing;
    private byte[] frame = blackFrame(640, 480);

    public UVCCamera() {
    }

    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock == null) {
            throw new IllegalArgumentException("no device");
        }
        this.ctrlBlock = ctrlBlock;
    }

    /**
     * Start; nothing to do without a device.
     */
    public void f() {
    }

    public synchronized void setPreviewSize(int width, int height, int mode) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("invalid preview size");
        }
        frame = blackFrame(width, height);
    }

    public synchronized void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        // The callback is stored but never called here, unlike the library, which passes each
        // preview frame to onFrame.
        frameCallback = callback;
    }

    public synchronized void setPreviewDisplay(Surface surface) {
        // Nothing is ever drawn on this surface.
        previewSurface = surface;
    }

    public synchronized void startPreview() {
        previewing = ctrlBlock != null;
    }

    /**
     * Stops the preview and lets the device go.
     */
    public synchronized void destroy() {
        previewing = false;
        frameCallback = null;
        previewSurface = null;
        ctrlBlock = null;
    }

    public synchronized void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    /**
     * The value last set.
     */
    public synchronized int getBrightness() {
        return brightness;
    }

    /**
     * Copies the latest NV21 frame into the array, as much as fits.
     */
    public synchronized void a(byte[] into) {
        if (into != null) {
            System.arraycopy(frame, 0, into, 0, Math.min(frame.length, into.length));
        }
    }

    private static byte[] blackFrame(int width, int height) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        return nv21;
    }
}
