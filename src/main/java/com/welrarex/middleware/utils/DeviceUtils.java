/*
 * Static device lookups. findUsbDevice searches attached USB devices by product and vendor id.
 * shouldUseOldSerial keeps a per-app flag file on external storage. The MAC readers get the
 * Bluetooth and wlan0 addresses from platform APIs and fall back to shell commands when those give
 * nothing usable.
 */
package com.welrarex.middleware.utils;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.provider.Settings;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtils {

    public static UsbDevice findUsbDevice(Context context, int pid, int vid) {
        // If either id is zero, no search is made and null is returned.
        if (pid != 0 && vid != 0) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> map = usbManager.getDeviceList();
            for (UsbDevice usb : map.values()) {
                if (usb != null && usb.getProductId() == pid && usb.getVendorId() == vid) {
                    return usb;
                }
            }
        }
        return null;
    }

    /**
     * The first call writes {"useOldSerial":true} or false, depending on expireTime > 0, and
     * returns that value. Later calls ignore expireTime and return the stored flag, so the first
     * answer holds until the file is deleted. The result is false when storage is not mounted,
     * when the file has no lines, or when its first line is not JSON holding that boolean key.
     */
    public static boolean shouldUseOldSerial(Context context, long expireTime) {
        File sdCard = SystemInfoUtils.getExternalStorageDir();
        if (sdCard != null) {
            File file = new File(sdCard, "osai");
            if (!file.exists()) {
                file.mkdir();
            }
            // The file is named by the MD5 hex of the package name, which gives each app its own
            // flag file.
            File cacheFile = new File(file, SystemInfoUtils.md5(context.getPackageName()));
            if (!cacheFile.exists()) {
                FileUtils.writeText(cacheFile, String.format("{\"useOldSerial\":%s}", expireTime > 0));
                return expireTime > 0;
            } else {
                List<String> list = FileUtils.readLines(cacheFile);
                if (list.size() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(list.get(0));
                        return jsonObject.getBoolean("useOldSerial");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    public static String getBluetoothMac(Context ctx) {
        String bluetoothMac = Settings.Secure.getString(ctx.getContentResolver(), "bluetooth_address");
        // A real address in the setting is returned. If it is absent or reads 02:00:00:00:00:00,
        // the same key is read through the settings shell command.
        if (bluetoothMac == null || bluetoothMac.equals("02:00:00:00:00:00")) {
            // The command output is returned as is. The result is null only when the output is
            // null.
            ShellCommand.ShellResult shellResult = ShellCommand.run("settings get secure bluetooth_address", true);
            if (shellResult.output != null) {
                return shellResult.output;
            }
        } else {
            return bluetoothMac;
        }
        return null;
    }

    public static String getWlanMac() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named wlan0 counts, and the first match decides the result.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes != null) {
                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        // Bytes {0x0A, 0xFF} build "0A:FF:", and the trailing colon is then
                        // removed to give "0A:FF".
                        res1.append(String.format("%02X:", b));
                    }

                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                } else {
                    // If no hardware address is reported, the address is read from sysfs through
                    // the shell.
                    ShellCommand.ShellResult shellResult = ShellCommand.run("cat /sys/class/net/wlan0/address", true);
                    if (shellResult.output != null) {
                        return shellResult.output;
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception, including a failed interface enumeration, ends in null.
            ex.printStackTrace();
        }
        return null;
    }
}
