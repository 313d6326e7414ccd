package com.cylalix.smartpos.tysmartposapi.utils;

/**
 * Hex helpers of the TLV code: numbers and bytes to upper-case hex and back.
 */
public class GPMethods {

    /** The value in upper-case hex, left-padded with zeros to the given number of digits. */
    public static String Int2HexStr(int value, int digits) {
        StringBuilder hex = new StringBuilder(Integer.toHexString(value).toUpperCase());
        while (hex.length() < digits) hex.insert(0, '0');
        return hex.toString();
    }

    /** Two upper-case hex digits a byte. */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02X", b & 0xFF));
        return hex.toString();
    }

    /** The bytes a string of hex digit pairs stands for. */
    public static byte[] str2bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
