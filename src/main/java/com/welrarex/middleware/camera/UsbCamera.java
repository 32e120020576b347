/*
 * Drives a USB UVC camera through the USBMonitor and UVCCamera classes. init creates the monitor
 * and checks that the requested product and vendor ids are present, and open registers it. The
 * listener then requests permission for a matching device. On connect it opens the device, sets a
 * 640x480 preview, installs this object as frame callback and starts preview. Until a device
 * connects, the preview surface and brightness are only stored and are applied in onConnect. close
 * destroys both the camera and the monitor.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.util.Log;
import android.view.Surface;

import com.welrarex.middleware.utils.DeviceUtils;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

/**
 * USB摄像头
 */
public class UsbCamera extends AbstractCamera implements IFrameCallback {


    String tag = getClass().getSimpleName();
    private UVCCamera uvcCamera;
    /**
     * Static, so every UsbCamera shares one array; getFrameData returns that same array rather
     * than a copy.
     */
    private static byte[] frameBytes = null;
    private USBMonitor usbMonitor;
    /**
     * -1 in either id means any UVC device is accepted.
     */
    private int productId, vendorId;
    //摄像头未连接时暂存的亮度,连接后生效
    public int defaultBrightness = 50;

    public UsbCamera(int productId, int vendorId) {
        this.productId = productId;
        this.vendorId = vendorId;
    }


    public static boolean isUvcDevice(UsbDevice usbDevice) {
        // Accepts devices of the miscellaneous class with subclass 2; null gives false.
        return usbDevice != null && usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_MISC && usbDevice.getDeviceSubclass() == 2;
    }

    private final USBMonitor.OnDeviceConnectListener listener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(final UsbDevice device) {
            Log.e(tag, "onAttach : " + device.getProductName());
            boolean enabled;
            // With no ids, any UVC device qualifies; otherwise only an exact product and vendor
            // match does.
            if (productId == -1 || vendorId == -1) {
                enabled = UsbCamera.isUvcDevice(device);
            } else {
                enabled = device.getProductId() == productId && device.getVendorId() == vendorId;
            }

            if (enabled) {
                // Only matching devices get a permission request; the connection itself is handled
                // in onConnect.
                usbMonitor.requestPermission(device);
            }
        }

        @Override
        public void onDettach(UsbDevice device) {
            Log.e(tag, "onDettach");
        }

        @Override
        public void onConnect(final UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
            Log.e(tag, String.format("onConnect {%s, %s, %s, %s, %s, %s}", device.getProductId(), device.getVendorId(),
                    device.getDeviceId(), device.getDeviceClass(), device.getDeviceSubclass(), device.getProductName()));

            if (!UsbCamera.isUvcDevice(device)) {
                return;
            }

            // Only the first connected device is used while one is open.
            if (uvcCamera != null) {
                return;
            }
            UVCCamera camera = new UVCCamera();
            try {
                // If opening fails the exception is dropped and uvcCamera stays null, so a later
                // connection can try again.
                camera.open(ctrlBlock);
            } catch (Exception e) {
                return;
            }
            uvcCamera = camera;

            uvcCamera.f();
            // Retries with 0 when 1 is rejected. If both throw IllegalArgumentException, the camera
            // is closed and dropped, so a later connection can try again.
            try {
                uvcCamera.setPreviewSize(640, 480, 1);
            } catch (IllegalArgumentException e) {
                try {
                    uvcCamera.setPreviewSize(640, 480, 0);
                } catch (IllegalArgumentException e1) {
                    uvcCamera.destroy();
                    uvcCamera = null;
                    return;
                }
            }

            uvcCamera.setFrameCallback(UsbCamera.this, 4);//默认NV21格式

            // Applies a surface stored before the device connected. releaseSurface false keeps
            // that surface from being released.
            setPreviewDisplay(previewSurface, false);

            // uvcCamera is set now, so this goes to the device rather than to defaultBrightness.
            setBrightness(defaultBrightness);

            uvcCamera.startPreview();
            Log.e(tag, "opened");
        }

        @Override
        public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
            Log.e(tag, "onDisconnect");
            if (uvcCamera != null) {
                // Clearing uvcCamera makes isOpen false and getFrameData return null until a
                // device connects again.
                if (device.equals(ctrlBlock.getDevice())) {
                    uvcCamera.destroy();
                    uvcCamera = null;
                }
            }
        }

        @Override
        public void onCancel(UsbDevice device) {
            Log.e(tag, "onCancel");
        }
    };

    @Override
    public void init(Context context) {
        // init must run before open, which registers this monitor.
        usbMonitor = new USBMonitor(context, listener);
        if (productId != -1 && vendorId != -1) {
            final UsbDevice usbDevice = DeviceUtils.findUsbDevice(context, productId, vendorId);
            if (usbDevice == null) {
                // Ids that match no attached device are reset to -1, so onAttach falls back to any
                // UVC device.
                productId = vendorId = -1;
            }
        }
    }

    @Override
    public void open() {
        usbMonitor.register();
    }

    @Override
    public void setPreviewDisplay(Surface surface, boolean releaseSurface) {
        super.setPreviewDisplay(surface, releaseSurface);
        if (uvcCamera != null) {
            // With releaseSurface true the old surface is released before it is replaced.
            // CameraManager passes true only for a non-null surface.
            if (releaseSurface) {
                if (this.previewSurface != null) {
                    this.previewSurface.release();
                }
            }

            if (surface == null) {
                // A null surface is replaced by one over CameraManager's SurfaceTexture, so frames
                // keep flowing without a display.
                previewSurface = new Surface(CameraManager.getInstance().getCameraSurfaceTexture());
            } else {
                previewSurface = surface;
            }

            uvcCamera.setPreviewDisplay(previewSurface);
        } else {
            // Stored only; onConnect applies it and turns null into the texture surface.
            previewSurface = surface;
        }
    }

    @Override
    public void close() {
        if (uvcCamera != null) {
            uvcCamera.destroy();
            if (releaseSurface) {
                previewSurface.release();
            }
            uvcCamera = null;
        }
        // After this usbMonitor is null, so open cannot run again on this instance; CameraManager
        // builds a new camera on each open.
        if (usbMonitor != null) {
            usbMonitor.unregister();
            usbMonitor.destroy();
            usbMonitor = null;
        }
    }

    @Override
    public int getWidth() {
        return 640;
    }

    @Override
    public int getHeight() {
        return 480;
    }

    @Override
    public byte[] getFrameData() {
        if (uvcCamera == null) {
            return null;
        }
        // Allocated on first call: 640 * 480 * 3 / 2 = 460800 bytes.
        if (frameBytes == null) {
            frameBytes = new byte[640 * 480 * 3 / 2];
        }
        uvcCamera.a(frameBytes);
        return frameBytes;
    }

    @Override
    public boolean isOpen() {
        return uvcCamera != null;
    }

    public int getProductId() {
        return productId;
    }

    public int getVendorId() {
        return vendorId;
    }

    @Override
    public void setBrightness(int br) {
        if (uvcCamera != null) {
            uvcCamera.setBrightness(br);
        } else {
            // Without a device the value is kept and applied in onConnect.
            defaultBrightness = br;
        }
    }

    @Override
    public int getBrightness() {
        if (uvcCamera != null) {
            return uvcCamera.getBrightness();
        } else {
            // Reports 0 without a device, not the stored defaultBrightness.
            return 0;
        }
    }

}
