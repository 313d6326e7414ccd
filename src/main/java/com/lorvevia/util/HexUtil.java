/*
 * Converts between byte arrays and uppercase hex text, using hexDigits to write and c2b to read.
 */
package com.lorvevia.util;

public class HexUtil {
    //将字节数组转换成16进制字符串
    public final static char hexDigits[] =
            {'0', '1', '2', '3', '4', '5',
                    '6', '7', '8', '9', 'A', 'B',
                    'C', 'D', 'E', 'F'};


    public static String Hex2String(byte[] input)
    {
        if (input == null)
            return "";

        int size = input.length;
        StringBuilder sb = new StringBuilder(size * 2);
        for (byte b : input)
        {
            // The shift keeps the sign, and the 0xF mask removes it. For example, byte -1 (0xFF)
            // gives 'F' then 'F'.
            sb.append(hexDigits[(b >> 4) & 0xF]);
            sb.append(hexDigits[(b) & 0xF]);
            // A space follows every byte, including the last, so {0x0A,0x1B} becomes "0A 1B ".
            sb.append(" ");
        }
        return sb.toString();
    }

    public static String Hex2StringNoSpace(byte[] input)
    {
        if (input == null)
            return "";

        int size = input.length;
        StringBuilder sb = new StringBuilder(size * 2);
        for (byte b : input)
        {
            sb.append(hexDigits[(b >> 4) & 0xF]);
            sb.append(hexDigits[(b) & 0xF]);
        }
        return sb.toString();
    }

    //将16进制字符串转换为字节数组
    public static byte[] String2Hex(String input)
    {
        final byte[] nulls = new byte[0];
        if ((input == null) || (input.length() == 0))
            return nulls;
        // Length is checked before spaces are skipped, so "0A 1B" (5 chars) returns an empty
        // array, while "0A1B" gives two bytes.
        if (input.length() % 2 != 0)
            return nulls;
        byte[] ret = new byte[input.length() / 2];
        int idx = 0;
        for (int i = 0; i < input.length(); i += 2) {
            char ch1 = input.charAt(i);
            if(ch1 == ' ') {
                // Stepping back one makes the += 2 move past the space by one character.
                i--;
                continue;
            }
            // A lone final digit is dropped: for "0A B", the loop reaches 'B' at i=3 and stops,
            // returning {0x0A}.
            if (i + 1 >= input.length()) {
                break;
            }
            char ch2 = input.charAt(i + 1);
            ret[idx] = (byte)((c2b(ch1) << 4) | c2b(ch2));
            idx++;
        }
        // Skipped spaces leave idx below the preallocated size, so the array is cut down to idx
        // bytes.
        if(idx == ret.length) {
            return ret;
        }
        byte[] tmp = new byte[idx];
        System.arraycopy(ret, 0, tmp, 0, idx);
        return tmp;
    }

    public static byte c2b(char c)
    {
        if (c >= '0' && c <= '9') return (byte) (c - '0');
        if (c >= 'a' && c <= 'f') return (byte) (c - 'a' + 10);
        if (c >= 'A' && c <= 'F') return (byte) (c - 'A' + 10);
        // Any other character, such as 'G', counts as 0 and does not fail.
        return 0;
    }
}
