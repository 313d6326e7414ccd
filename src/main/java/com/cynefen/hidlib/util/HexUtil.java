/*
 * Converts bytes to upper-case hex text and back.
 */
package com.cynefen.hidlib.util;

public class HexUtil {

    /** 字节数组转十六进制字符串，如 {0x0A, 0xFF} 为 "0AFF"；null 为 "" */
    public static String formatHexString(byte[] data) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    /** 十六进制字符串转字节数组，忽略空格；长度为奇数或含非十六进制字符时返回 null */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) return null;
        String s = hex.replace(" ", "");
        // Only spaces are removed; a tab or newline left in fails the parse.
        if (s.length() % 2 != 0) return null;
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit gives -1 for a non-hex character, which makes the result null; both
            // letter cases are accepted, so "0a ff" gives {0x0A, 0xFF}.
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) return null;
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
