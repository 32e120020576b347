/*
 * Picks, opens and drives a single camera for the app, either the built-in one or a USB UVC
 * camera, behind one shared instance from getInstance. open builds the camera according to the
 * selection rule and hands it the preview surface, then calls init, setBrightness and open on it
 * in that order. Most other methods forward to that camera and return null, false or 0 when there
 * is none. The manager also owns the SurfaceTexture that cameras fall back to when no display
 * surface is given. reconnect tears the camera down and opens a new one with the same surface and
 * USB ids.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.view.Surface;

import com.serenegiant.usb.IFrameCallback;

import java.util.HashMap;
import java.util.Iterator;

public class CameraManager {

    private String TAG = CameraManager.class.getSimpleName();

    /**
     * AUTO prefers USB when a UVC device is attached. ANDROID and MIPI share value 1, so open
     * builds an AndroidCamera for both, and from(1) yields MIPI. Any value but 1 or 2 maps to
     * AUTO.
     */
    public enum SelectionRule {
        AUTO(0),
        ANDROID(1),
        MIPI(1),
        USB(2);

        public final int value;

        SelectionRule(int value) {
            this.value = value;
        }

        public static SelectionRule from(int value) {
            switch (value) {
                case 1:
                    return MIPI;
                case 2:
                    return USB;
                default:
                    return AUTO;
            }
        }
    }

    private static CameraManager instance;

    private AbstractCamera camera;
    /**
     * Kept so a brightness set before open, or across a reopen, is applied to each new camera.
     */
    private int brightness;
    private SurfaceTexture cameraSurfaceTexture;
    /**
     * Milliseconds since the epoch of the last accepted reconnect; 0 lets the first one through.
     */
    private long lastReconnectTime = 0;
    private Nv21ToBitmap nv21Converter = null;
    private Context context;
    private SelectionRule rule = SelectionRule.AUTO;

    private CameraManager() {
        this.cameraSurfaceTexture = new CameraSurfaceTexture();
    }

    public static CameraManager getInstance() {
        // Created lazily; release clears it so the next call builds a fresh manager.
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    //设置摄像头选择规则
    public void setRule(SelectionRule rule) {
        this.rule = rule;
    }

    public SelectionRule getRule() {
        return rule;
    }

    /**
     * Returns true at the first attached device that UsbCamera.isUvcDevice accepts, and false when
     * the list holds none.
     */
    private boolean hasUsbCamera(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> iter = deviceList.values().iterator();
        while (iter.hasNext()) {
            UsbDevice usbDevice = iter.next();
            if (UsbCamera.isUvcDevice(usbDevice)) {
                return true;
            }
        }
        return false;
    }

    public void open(Context context, int cameraVid, int cameraPid) {
        open(context, null, cameraVid, cameraPid);
    }

    public void open(Context context, Surface surface, int cameraVid, int cameraPid) {
        // Only the first context is kept; later calls reuse it, as do reconnect and the bitmap
        // converter.
        if (this.context == null) {
            this.context = context;
        }
        // Does nothing while a camera exists, so close or reconnect must clear it first.
        if (camera == null) {
            if (rule == SelectionRule.AUTO) {
                if (hasUsbCamera(context)) {
                    camera = new UsbCamera(cameraPid, cameraVid);
                } else {
                    camera = new AndroidCamera();
                }
            } else if (rule.value == SelectionRule.MIPI.value) {
                camera = new AndroidCamera();
            } else {
                camera = new UsbCamera(cameraPid, cameraVid);
            }
            // The surface is stored before init and open, so AndroidCamera.open starts preview on
            // it at once and UsbCamera applies it when the device connects.
            setPreviewDisplay(surface);
            camera.init(context);
            camera.setBrightness(brightness);
            camera.open();
        }
    }

    public void close() {
        if (camera != null) {
            camera.close();
            camera = null;
        }
    }

    /**
     * Releases the SurfaceTexture. Clearing the instance makes the next getInstance() build a
     * fresh manager with a new one.
     */
    public void release() {
        close();
        cameraSurfaceTexture.release();
        instance = null;
    }

    public AbstractCamera getCamera() {
        return camera;
    }

    public void setPreviewDisplay(Surface surface) {
        if (camera != null) {
            // For null the flag is false, and the camera falls back to the SurfaceTexture held
            // here.
            camera.setPreviewDisplay(surface, surface != null);
        }
    }

    public boolean isOpen() {
        return camera != null && camera.isOpen();
    }

    public SurfaceTexture getCameraSurfaceTexture() {
        return this.cameraSurfaceTexture;
    }

    public Bitmap snapshot() {
        if (camera == null) {
            return null;
        }
        return getNv21ToBitmap().convert(camera.getFrameData(), camera.getWidth(), camera.getHeight(), null);
    }

    public boolean snapshot(Bitmap bitmap) {
        if (camera == null) {
            return false;
        }
        // True when the converter returns a bitmap for the caller's target.
        return getNv21ToBitmap().convert(camera.getFrameData(), camera.getWidth(), camera.getHeight(), bitmap) != null;
    }

    public Nv21ToBitmap getNv21ToBitmap() {
        if (nv21Converter == null) {
            // Built once on first use with the context stored by open; before any open that
            // context is null.
            nv21Converter = new Nv21ToBitmap(context);
        }
        return nv21Converter;
    }

    public byte[] getByteBuffer() {
        if (isOpen()) {
            return camera.getFrameData();
        }
        return null;
    }

    public void addFrameCallback(IFrameCallback frameCallback) {
        // Needs an existing camera; with camera null this throws NullPointerException.
        camera.addFrameCallback(frameCallback);
    }

    public void removeFrameCallback(IFrameCallback frameCallback) {
        camera.removeFrameCallback(frameCallback);
    }

    public void setBrightness(int br) {
        this.brightness = br;
        if (camera != null) {
            camera.setBrightness(br);
        }
    }

    public int getBrightness() {
        if (camera == null) {
            return 0;
        }
        return camera.getBrightness();
    }

    public void reconnect() {
        if (camera == null) {
            return;
        }
        // Calls within 10 * 1000 = 10000 ms of the last accepted one are logged and dropped. For
        // example, a call 4000 ms after the previous reconnect returns at once.
        if (System.currentTimeMillis() - lastReconnectTime < 10 * 1000) {
            Log.e(TAG, "频繁重连摄像头!!!");
            return;
        }
        lastReconnectTime = System.currentTimeMillis();
        synchronized (this) {
            // -1 is kept for a built-in camera, which makes a UsbCamera built by the reopen accept
            // any UVC device.
            int productId = -1;
            int vendorId = -1;
            if (camera instanceof UsbCamera) {
                productId = ((UsbCamera) camera).getProductId();
                vendorId = ((UsbCamera) camera).getVendorId();
            }
            //提取Surface,必须在close之前,因为close会释放Surface,然后重新连接时恢复预览
            Surface s = camera.getSurface();

            if (s != null) {
                // Detaching first moves the camera onto the internal texture surface with no
                // release flag, so s is no longer the camera's surface when close runs and can be
                // reused below.
                setPreviewDisplay(null);
            }
            camera.close();
            camera = null;
            // Argument order matches open(context, surface, cameraVid, cameraPid). The new camera
            // is chosen by the current rule, so it may differ in type from the old one.
            open(context, s, vendorId, productId);
        }
    }
}
