package com.serenegiant.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A plain stand-in for the UVC camera library (a USB device driver that cannot be had here), over
 * Android's UsbManager: reports the attached devices and connects to one without asking for
 * permission.
 */
public class USBMonitor {

    private final Context context;
    private final OnDeviceConnectListener listener;
    private boolean registered;
    private boolean destroyed;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Register: reports each device in UsbManager.getDeviceList() as attached.
     */
    public synchronized void d() {
        if (destroyed || registered) {
            return;
        }
        registered = true;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null || listener == null) {
            return;
        }
        Map<String, UsbDevice> devices = usbManager.getDeviceList();
        List<UsbDevice> attached = new ArrayList<>(devices.values());
        for (UsbDevice device : attached) {
            listener.b(device);
        }
    }

    /**
     * Request permission and open: connects to the device at once.
     */
    public void f(UsbDevice device) {
        if (destroyed || device == null || listener == null) {
            return;
        }
        listener.onConnect(device, new UsbControlBlock(device), true);
    }

    /**
     * Unregister.
     */
    public synchronized void e() {
        registered = false;
    }

    /**
     * Destroy: the monitor reports nothing afterwards.
     */
    public synchronized void a() {
        registered = false;
        destroyed = true;
    }

    public interface OnDeviceConnectListener {
        /**
         * Attach.
         */
        void b(UsbDevice device);

        /**
         * Detach.
         */
        void c(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        /**
         * Cancel.
         */
        void a(UsbDevice device);
    }

    public static class UsbControlBlock {

        private final UsbDevice device;

        UsbControlBlock(UsbDevice device) {
            this.device = device;
        }

        /**
         * The device this block controls.
         */
        public UsbDevice f() {
            return device;
        }
    }
}
