/*
 * Byte-array helpers for the HID data: joining two arrays, removing one byte, and decoding bytes
 * as hex or as text in a named charset.
 */
package com.cynefen.hidlib.util;

import java.nio.charset.Charset;

public class StringFormat {

    /** 拼接两个数组，null 视为空 */
    public static byte[] concat(byte[] first, byte[] second) {
        if (first == null) first = new byte[0];
        if (second == null) second = new byte[0];
        byte[] out = new byte[first.length + second.length];
        System.arraycopy(first, 0, out, 0, first.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        return out;
    }

    /** 删除 index 处的一个字节 */
    public static byte[] delete(int index, byte[] data) {
        // index must lie in 0..length-1, or an array copy throws; delete(1, {A, B, C}) gives {A,
        // C}.
        byte[] out = new byte[data.length - 1];
        System.arraycopy(data, 0, out, 0, index);
        System.arraycopy(data, index + 1, out, index, data.length - index - 1);
        return out;
    }

    /** 按格式转字符串："HexStr" 为十六进制，否则为该字符集（如 "GBK"、"UTF-8"）的文本 */
    public static String bytes2String(byte[] data, String format) {
        if (data == null) return "";
        if ("HexStr".equals(format)) return HexUtil.formatHexString(data);
        // Charset.forName throws for an unknown or unsupported name.
        return new String(data, Charset.forName(format));
    }
}
