package com.renletro.auth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.garsavan.idhelper.ConsantHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * What the readers know of this device and app, the auth server's HTTP call, the error texts and
 * the key digest.
 */
public enum DeviceInfo {
    INSTANCE;

    /** An HTTP reply body; null when no auth host answered. */
    public static class Response {
        private final String body;

        Response(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    /** Posts the form body to the path on each auth host in turn until one answers 200. */
    public Response request(String scheme, String path, String body) {
        for (Object host : AuthServerClient.hostMap.keySet()) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(scheme + "://" + host + path).openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(TimeoutConfig.authTimeout);
                conn.setReadTimeout(TimeoutConfig.authTimeout);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(("data=" + body).getBytes("UTF-8"));
                }
                if (conn.getResponseCode() != 200) continue;
                try (InputStream in = conn.getInputStream()) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
                    return new Response(buf.toString("UTF-8"));
                }
            } catch (Exception e) {
                Logger.warn("DeviceInfo", "auth host " + host + ": " + e.getMessage());
            }
        }
        return new Response(null);
    }

    public String getAppName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public String getAppTag(Context context) {
        return context.getPackageName();
    }

    public String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** The tag the auth server knows this device by: its id. */
    public String getDeviceTag(Context context) {
        return getDeviceId(context);
    }

    /** IMEIs need a privileged permission this app does not hold: none are known. */
    public String getImeiCode(Context context) {
        return "";
    }

    public String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null ? "" : info.getTypeName();
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    /** Two bytes at offset, high first, in millivolts, as volts. */
    public static double bytesToValue(byte[] data, int offset) {
        return (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF)) / 1000.0;
    }

    /** MD5 of the text as upper-case hex: a 16-byte key. */
    public static String digest(String text) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return com.renletro.util.HexUtils.toHexString(md5);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each result code of ConsantHelper with its constant's name as text. */
    public static Map<Integer, String> getErrorMap() {
        Map<Integer, String> map = new HashMap<>();
        for (Field f : ConsantHelper.class.getFields()) {
            if (f.getType() == int.class && Modifier.isStatic(f.getModifiers())) {
                try {
                    map.put(f.getInt(null), f.getName());
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return map;
    }

    /** An NFC read's outcome, put in the reader log. */
    public static void reportResult(int code, ReaderConfig config) {
        Logger.info("DeviceInfo", "read result " + code + " for " + config.getSn());
    }
}
