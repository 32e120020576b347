/*
 * Holds what every camera shares, the preview Surface with its release flag and a list of frame
 * listeners, while subclasses open, close and read the device. A subclass pushes each frame
 * through onFrame, which fans it out to every listener added with addFrameCallback.
 * setPreviewDisplay here records only the release flag, so an override must store the Surface
 * itself.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.view.Surface;

import com.serenegiant.usb.IFrameCallback;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the built-in and the USB camera. It keeps the preview Surface and the frame callbacks;
 * the subclasses drive the device.
 */
public abstract class AbstractCamera {

    /**
     * The Surface the preview draws into; null until one is set.
     */
    protected Surface previewSurface;
    /**
     * Whether close() or a later setPreviewDisplay may release previewSurface.
     */
    protected boolean releaseSurface;

    /**
     * CopyOnWriteArrayList lets callbacks be added or removed while onFrame iterates; each onFrame
     * walks the snapshot it started with, so a callback removed mid-frame can still receive that
     * frame.
     */
    private final List<IFrameCallback> frameCallbacks = new CopyOnWriteArrayList<>();

    public abstract void init(Context context);

    public abstract void open();

    public abstract void close();

    public abstract int getWidth();

    public abstract int getHeight();

    /**
     * The latest NV21 frame, or null when there is none.
     */
    public abstract byte[] getFrameData();

    public abstract boolean isOpen();

    public abstract void setBrightness(int brightness);

    public abstract int getBrightness();

    /**
     * Stores only releaseSurface: each subclass sets previewSurface itself, after it has released
     * the old one.
     */
    public void setPreviewDisplay(Surface surface, boolean releaseSurface) {
        this.releaseSurface = releaseSurface;
    }

    public Surface getSurface() {
        return previewSurface;
    }

    public void addFrameCallback(IFrameCallback frameCallback) {
        // A null callback is ignored, but duplicates are kept, so a callback added twice gets each
        // frame twice, and remove drops one copy.
        if (frameCallback != null) {
            frameCallbacks.add(frameCallback);
        }
    }

    public void removeFrameCallback(IFrameCallback frameCallback) {
        frameCallbacks.remove(frameCallback);
    }

    /**
     * Hands the frame to every added callback, in the order they were added. UsbCamera gets its
     * IFrameCallback implementation from here.
     */
    public void onFrame(ByteBuffer frame) {
        for (IFrameCallback callback : frameCallbacks) {
            callback.onFrame(frame);
        }
    }
}
