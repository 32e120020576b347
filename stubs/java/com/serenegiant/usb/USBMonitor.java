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
     * Reports each device in UsbManager.getDeviceList() as attached.
     */
    public synchronized void register() {
        if (destroyed || registered) {
            return;
        }
        registered = true;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null || listener == null) {
            return;
        }
        // Unlike the library's monitor, which listens for attach and detach broadcasts, this one
        // reports only the devices present at the first register call and never calls onDettach.
        Map<String, UsbDevice> devices = usbManager.getDeviceList();
        List<UsbDevice> attached = new ArrayList<>(devices.values());
        for (UsbDevice device : attached) {
            listener.onAttach(device);
        }
    }

    /**
     * Connects to the device at once.
     */
    public void requestPermission(UsbDevice device) {
        if (destroyed || device == null || listener == null) {
            return;
        }
        listener.onConnect(device, new UsbControlBlock(device), true);
    }

    public synchronized void unregister() {
        registered = false;
    }

    /**
     * The monitor reports nothing afterwards.
     */
    public synchronized void destroy() {
        registered = false;
        destroyed = true;
    }

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    public static class UsbControlBlock {

        private final UsbDevice device;

        UsbControlBlock(UsbDevice device) {
            this.device = device;
        }

        /**
         * The device this block controls.
         */
        public UsbDevice getDevice() {
            return device;
        }
    }
}
