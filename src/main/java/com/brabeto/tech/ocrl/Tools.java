/*
 * Renders byte arrays as uppercase hexadecimal text, two characters per byte with no separators;
 * hexdump wraps that text in square brackets after clamping the requested length to the array
 * size.
 */
package com.brabeto.tech.ocrl;

public class Tools {

    public final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public Tools() {
    }

    public static String hexdump(byte by[]) {
        return by == null ? "" : hexdump(by, by.length);
    }

    public static String bytesToHex(byte by[], int len) {
        if (by == null) {
            return "";
        }
        if (len >= by.length) {
            len = by.length;
        }
        if (len == 0) {
            return "";
        }
        char[] hexChars = new char[len * 2];
        for ( int j = 0; j < len; j++ ) {
            // Masking with 0xFF turns a signed byte such as -1 into 255, so the high nibble 15 and
            // the low nibble 15 give "FF".
            int v = by[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String hexdump(byte by[], int len) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        if (len >= 0 && by != null) {
            if (len > by.length) {
                len = by.length;
            }
            if (len > 0) {
                sb.append(bytesToHex(by, len));
            }
        }
        sb.append("]");
        return sb.toString();
    }



}
