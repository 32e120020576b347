/*
 * Static helpers for device identity and files. They read the CPU serial and the eth0 MAC and turn
 * them into a 24-digit device id through hex-to-decimal conversion. They also compute MD5 digests
 * of strings and files and read or write whole files. Most methods print the exceptions they catch
 * and return null, "" or a zero string in their place.
 */
package com.welrarex.middleware.utils;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class SystemInfoUtils {

    public static String getSupportedAbis() {
        String supportedAbis = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String[] abis = Build.SUPPORTED_ABIS;
            int length = abis.length;

            // Assumes at least one ABI. {"arm64-v8a","armeabi-v7a"} becomes
            // "arm64-v8a,armeabi-v7a". Below Lollipop the result is "".
            String joined = abis[0];

            for (int i = 1; i < length; i++) {
                joined = joined.concat(",").concat(abis[i]);
            }

            supportedAbis = joined;
        }

        return supportedAbis;
    }

    public static String getCpuSerial() {
        ShellCommand.ShellResult shellResult = ShellCommand.run("cat /proc/cpuinfo | grep Serial", true);
        if (shellResult.output != null && shellResult.output.contains("Serial")) {
            // Takes the text after the first colon, trimmed, so "Serial : 00ab12" gives "00ab12".
            return shellResult.output.substring(shellResult.output.indexOf(":") + 1).trim();
        }
        // getSerial checks for this exact sixteen-zero string to know that no CPU serial was
        // found.
        return "0000000000000000";
    }

    public static String getEthernetMac() {
        List<String> lines = FileUtils.readLines(new File("/sys/class/net/eth0/address"));
        // Returns null when the file gives no lines. A non-empty first line has its colons
        // stripped, so "aa:bb:cc" gives "aabbcc".
        if (lines == null || lines.size() == 0) {
            return null;
        }
        String deviceId = lines.get(0);
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId.replaceAll(":", "");
        } else {
            return "00000000";
        }
    }

    public static String md5(String string) {
        if (TextUtils.isEmpty(string))
            return "";

        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest(string.getBytes());
            StringBuilder result = new StringBuilder();
            // Each byte becomes two lowercase hex digits, and 0x05 is padded from "5" to "05", so
            // the result has 32 characters.
            for (byte b : bytes) {
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    temp = new StringBuilder().append("0").append(temp).toString();
                }
                result.append(temp);
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads characters in pairs, mapping only digits and uppercase A-F as hex, and appends each
     * pair's byte value as decimal digits with no separator. So "0A1F" gives 10 and 31, which
     * makes "1031". An odd length or a null input throws inside the try and returns "00".
     */
    public static String hexDecode(String s) {
        StringBuilder stringBuilder = new StringBuilder();
        byte d1;
        byte d2;
        try {
            for (int i = 0; i < s.length(); i = i + 2) {
                if (s.charAt(i) >= 'A' && s.charAt(i) <= 'F')
                    d1 = (byte) (s.charAt(i) - 'A' + 10);
                else
                    d1 = (byte) (s.charAt(i) - '0');
                if (s.charAt(i + 1) >= 'A' && s.charAt(i + 1) <= 'F')
                    d2 = (byte) (s.charAt(i + 1) - 'A' + 10);
                else
                    d2 = (byte) (s.charAt(i + 1) - '0');
                d1 = (byte) ((d1 << 4) | d2);

                stringBuilder.append(d1 & 0xFF);
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            return "00";
        }
    }

    /**
     * Uses the same pair mapping as hexDecode but keeps the raw bytes, so "0AFF" gives {10, -1}.
     * An odd length or a null input returns null.
     */
    public static byte[] hexToBytes(String s) {
        byte[] bits;
        byte d1;
        byte d2;
        try {
            bits = new byte[s.length() / 2];
            int n = 0;
            for (int i = 0; i < s.length(); i = i + 2) {
                if (s.charAt(i) >= 'A' && s.charAt(i) <= 'F')
                    d1 = (byte) (s.charAt(i) - 'A' + 10);
                else
                    d1 = (byte) (s.charAt(i) - '0');
                if (s.charAt(i + 1) >= 'A' && s.charAt(i + 1) <= 'F')
                    d2 = (byte) (s.charAt(i + 1) - 'A' + 10);
                else
                    d2 = (byte) (s.charAt(i + 1) - '0');
                d1 = (byte) ((d1 << 4) | d2);
                bits[n] = d1;
                n++;
            }
            return bits;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getDeviceId() {
        // A null Ethernet MAC makes hexDecode return "00", which counts as zero in the sum.
        BigDecimal serial = new BigDecimal(hexDecode(getSerial()));
        BigDecimal mac = new BigDecimal(hexDecode(getEthernetMac()));
        String str = serial.add(mac).toString();
        StringBuilder stringBuffer = new StringBuilder();
        // Left-pads with zeros to 24 characters. For example, serial decode "1031" plus MAC decode
        // "2" gives 1033, which becomes twenty zeros followed by 1033. A longer sum is kept whole.
        int diff = 24 - str.length();
        for (int i = 0; i < diff; i++) {
            stringBuffer.append("0");
        }
        stringBuffer.append(str);
        return "" + stringBuffer.toString();
    }

    /**
     * 取 cpu serial，取不到时使用 Build.SERIAL 的十六进制形式
     */
    public static String getSerial() {
        String serial = getCpuSerial();
        if (TextUtils.equals("0000000000000000", serial)) {
            // Each byte of the serial text becomes two lowercase hex digits, so "AB" gives "4142".
            serial = bytesToHex(Build.SERIAL.getBytes(), -1);
        }
        return serial;
    }

    /**
     * A limit of -1 converts all bytes, and any other limit converts only the first limit bytes,
     * so {0x0F, 0xA0} with limit 1 gives "0f". Null bytes give "".
     */
    public static String bytesToHex(byte[] bytes, int limit) {
        StringBuffer sb = new StringBuffer();
        if (bytes != null) {
            int index = 0;
            for (byte b : bytes) {
                if (limit == -1 || index < limit) {
                    String s = Integer.toHexString(b & 0xFF);
                    if (s.length() == 1) {
                        sb.append("0").append(s);
                    } else {
                        sb.append(s);
                    }
                    index++;
                }
            }
        }
        return sb.toString().toLowerCase();
    }

    public static String readFileBase64(File file) {

        String b64 = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // The buffer is sized by available(), and one read call fills it.
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);

            // NO_WRAP keeps the Base64 text on a single line.
            b64 = Base64.encodeToString(buffer, Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return b64;
    }

    public static boolean writeFile(File file, String content) {
        FileWriter fw = null;
        try {
            // The false flag overwrites any existing content. The method returns true only after
            // the write and close succeed.
            fw = new FileWriter(file, false);
            fw.write(content);
            fw.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public static String readFileText(File file) {
        StringBuilder result = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
            String s = null;
            while ((s = br.readLine()) != null) {
                // Lines are joined without separators, and text read before an error is still
                // returned. A file that cannot be opened gives "".
                result.append(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result.toString();
    }

    public static StatFs getStatFs() {
        File sdCard = getExternalStorageDir();
        if (sdCard != null) {
            // Returns null when external storage is not mounted.
            return new StatFs(sdCard.getPath());
        }
        return null;
    }

    public static File getExternalStorageDir() {
        boolean sDCardMount = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!sDCardMount) {
            return null;
        }
        return Environment.getExternalStorageDirectory();
    }

    public static String getFileMd5ByPath(String path) {
        File file = new File(path);
        return getFileMd5(file);
    }

    public static String getFileMd5(File file) {
        byte[] fileDigest = getFileDigest(file);
        String s = bytesToHex(fileDigest, -1);
        // Uppercase hex of the file's MD5. A null digest gives "".
        return s.toUpperCase();
    }

    public static byte[] getFileDigest(File file) {
        if (file == null) {
            return null;
        }
        DigestInputStream dis = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            MessageDigest md = MessageDigest.getInstance("MD5");
            dis = new DigestInputStream(fis, md);
            int len;
            // Reads in 256 KiB chunks. The DigestInputStream updates the digest with every byte
            // read, so the loop only has to drain the stream. It returns null for a null file or
            // on any read or algorithm error.
            byte[] buffer = new byte[1024 * 256];
            do {
                len = dis.read(buffer);
            } while (len > 0);
            md = dis.getMessageDigest();
            return md.digest();
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
