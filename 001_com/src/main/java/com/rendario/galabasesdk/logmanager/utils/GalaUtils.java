/*
 * Helpers for the log pipeline. They give an md5 hex digest that identifies repeats of an error,
 * and they keep the device's LAN IPv4 address in Hawk for records. They also give a device id that
 * stays fixed once it is stored.
 */
package com.rendario.galabasesdk.logmanager.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.rendario.galabasesdk.logmanager.data.Consts;
import com.rendario.galabasesdk.logmanager.data.LogRecord;
import com.orhanobut.hawk.Hawk;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.UUID;

public class GalaUtils {

    /**
     * 小写十六进制的md5
     */
    public static String MD5Encode(String origin) {
        try {
            // UTF-8 makes the digest independent of the platform charset; a null origin fails
            // inside the try and comes out as IllegalStateException.
            byte[] digest = MessageDigest.getInstance("MD5").digest(origin.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros, so every byte gives two characters and the result is
                // always 32 characters long.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Rebuilds the md5 that LogOperator.add made for the record's error, from the same values in
     * the same order.
     */
    public static String getMd5ByLogRecord(LogRecord logRecord) {
        // Null fields join as the text null; an empty logStack throws IndexOutOfBoundsException
        // here, and a null one throws NullPointerException.
        return MD5Encode(logRecord.getUserId() + logRecord.getSysVersion() + logRecord.getServer()
                + logRecord.getNetState() + logRecord.getLogStack().get(0) + logRecord.getGameVersion());
    }

    /**
     * 保存本机的局域网IPv4地址
     */
    public static void refreshClientIP(Context context) {
        String ip = "";
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // The last non-loopback IPv4 address found wins, so with several interfaces
                    // the result depends on enumeration order; if none is found, ip stays empty.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        ip = address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Always runs, so the stored value is always replaced, even by an empty string after a
        // failure.
        Hawk.put(Consts.LOG_Client_IP, ip);
    }

    /**
     * 设备id，首次生成后保存在Hawk中
     */
    public static String getDeviceId(Context context) {
        // Once an id is stored, later calls return it without asking the system again; an empty
        // stored value counts as absent.
        String deviceId = Hawk.get(Consts.DEVICE_ID, "");
        if (deviceId.isEmpty()) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceId == null || deviceId.isEmpty()) {
                // Random fallback for when ANDROID_ID is null or empty; the put below keeps it, so
                // it does not change between calls.
                deviceId = UUID.randomUUID().toString();
            }
            Hawk.put(Consts.DEVICE_ID, deviceId);
        }
        return deviceId;
    }
}
