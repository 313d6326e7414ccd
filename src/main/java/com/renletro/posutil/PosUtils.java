/*
 * Static helpers for a POS terminal: reflective access to Android system properties, a version
 * threshold test, fixed-width padding, TLV header encoding and decoding built on big- and
 * little-endian integer conversion, and amount string formatting. startTransaction and
 * endTransaction must be called in pairs. They share AppState's transactionCount, switch a system
 * property and the security manager's app service state on at the first start, and switch them off
 * at the matching end.
 */
package com.renletro.posutil;

import com.pos.sdk.security.PosSecurityManager;
import com.renletro.log.DebugLog;

/**
 * POS机一般工具类。
 */
public abstract  class PosUtils {
    /**
     * Runs the shell command setprop key value through a static system(String) method found by
     * reflection on android.os.Tools. If the class or method is missing or the call fails, the
     * exception is swallowed and nothing changes.
     */
    public static void setSystemProperty(String p1, String p2) {
        String v1_7 = "setprop " + p1 + " " + p2;
        Object[] v6_1 = new Object[1];
        v6_1[0] = v1_7;
        try {
            Class v5 = Class.forName("android.os.Tools");
            v5.getMethod("system", new Class[] { String.class }).invoke(v5, v6_1);
        } catch (Exception v0) {
        }
    }
    
    /**
     * Null gives false. Otherwise the first space-separated token loses its dots, the text after
     * its last V (char 86) is parsed, and values below 359 give true. Example: SP_V3.58 becomes
     * SP_V358, then 358, so the result is true; with no V the first character is dropped instead.
     * Non-numeric text throws NumberFormatException.
     */
    public static boolean isOldSpVersion(String p1) {
        boolean v1_1 = false;
        if (p1 != null) {
            DebugLog.info(PosUtils.class, "spversion = " + p1);
            String v2 = p1.split(" ")[0];
            DebugLog.info(PosUtils.class, "code1 = " + v2);
            String v3 = v2.replace(".", "");
            DebugLog.info(PosUtils.class, "code2 = " + v3);
            int v0 = 0;
            int v5 = 0;
            while (v5 < v3.length()) {
                if (v3.charAt(v5) == 86) {
                    v0 = v5;
                }
                v5++;
            }
            String v4_1 = v3.substring(v0 + 1);
            DebugLog.info(PosUtils.class, "code3 = " + v4_1);
            if (Integer.parseInt(v4_1) < 359) {
                DebugLog.info(PosUtils.class, "spversion小于359");
                v1_1 = true;
            } else {
                DebugLog.info(PosUtils.class, "spversion大于等于359");
            }
        }
        return v1_1;
    }

    /**
     * 用指定字符把字符串填充到指定长度；超长时截取。
     * 
     * @param p1
     *            要填充的字符串，null按空串处理。
     * @param p2
     *            目标长度。
     * @param p3
     *            填充字符。
     * @param p4
     *            是否在左侧填充（超长时保留右侧）。
     * @return 填充或截取之后的字符串。
     */
    public static String padString(String p1, int p2, char p3, boolean p4) {
        if (p1 == null) {
            p1 = "";
        }
        int v1 = p1.length();
        // Example: padLeftZeros("42", 5) gives 00042; with left padding an overlong string keeps
        // its right end, so 123456 at width 4 gives 3456.
        if (v1 >= p2) {
            if (p4) {
                return p1.substring(v1 - p2, v1);
            }
            return p1.substring(0, p2);
        }
        StringBuffer v2 = new StringBuffer();
        int v3 = p2 - p1.length();
        for (int v0 = 0; v0 < v3; v0++) {
            v2.append(p3);
        }
        if (p4) {
            v2.append(p1);
        } else {
            v2.insert(0, p1);
        }
        return v2.toString();
    }

    public static String padLeftZeros(String p1, int p2) {
        return padString(p1, p2, '0', true);
    }

    /**
     * Calls android.os.SystemProperties.get(key, "unknown") by reflection, so an unset key yields
     * unknown; the p4 default is returned only when the reflective call fails.
     */
    public static String getSystemProperty(String p3, String p4) {
        try {
            Class v0 = Class.forName("android.os.SystemProperties");
            p4 = ((String) v0.getMethod("get", new Class[] { String.class, String.class }).invoke(v0, p3, "unknown"));
        } catch (Exception v1) {
        }
        return p4;
    }


    /**
     * 把一个TLV（标签、长度、值）写入目标字节数组。
     * 
     * @param p6
     *            标签。
     * @param p7
     *            值的数据源字节数组。
     * @param p8
     *            值在数据源中的起始位置。
     * @param p9
     *            要写入的目标字节数组。
     * @param p10
     *            在目标字节数组中的写入位置。
     * @param p11
     *            值的长度。
     * @return 写入之后的新位置。
     */
    public static int writeTlv(short p6, byte[] p7, int p8, byte[] p9, int p10, int p11) {
        // The tag is split big-endian. A low nibble of 0xF in its high byte marks a two-byte tag,
        // which is written whole; otherwise only the low byte is written. Example: tag 0x9F02 with
        // 6 value bytes at offset 0 writes 9F 02 06, copies the value to 3..8 and returns 9.
        byte[] v1 = shortToBytes(p6);
        if ((v1[0] & 15) == 15) {
            System.arraycopy(v1, 0, p9, p10, 2);
            ++p10;
        } else {
            p9[p10] = v1[1];
        }
        int v2 = p10 + 1;
        // Lengths up to 127 take one byte, lengths up to 255 take 0x81 plus one byte, and larger
        // ones take 0x82 plus two big-endian bytes; the buffer must fit the tag, length and value.
        if (p11 <= 127) {
            p9[v2] = ((byte) (p11 & 255));
        } else if (p11 <= 255) {
            p9[v2] = -127;
            p9[v2 + 1] = ((byte) (p11 & 255));
            v2 = v2 + 1;
        } else {
            p9[v2] = -126;
            p9[v2 + 1] = ((byte) (p11 / 256));
            p9[v2 + 2] = ((byte) (p11 % 256));
            v2 = v2 + 2;
        }
        System.arraycopy(p7, p8, p9, v2 + 1, p11);
        return v2 + 1 + p11;
    }

    public static void startTransaction() {
        DebugLog.info(PosUtils.class, "TransStart");
        // Only the 0 to 1 transition does any work, so a second start before an end changes
        // nothing and this method never raises the counter above 1.
        if (AppState.getInstance().transactionCount == 0) {
            setSystemProperty("cuppos.isworking", "true");
            PosSecurityManager.getDefault().SysSetAppServiceState(true);
            AppState.getInstance().transactionCount = AppState.getInstance().transactionCount + 1;
            DebugLog.info(PosUtils.class, "power键标志:" + getSystemProperty("persist.sys.pos_service_state", null));
        }
    }

    /**
     * TLV数据的解析。
     * 
     * @param p11
     *            待解析的TLV数据。
     * @param p12
     *            从指定的索引解析。
     * @return 解析之后的结构，作为3个分量[Tag，值起始位置，值长度]。<br>
     *         0－Tag;1－值起始位置；<br>
     *         2－值长度。<br>
     *         如果解析失败将返回null。
     */
    public static short[] parseTlvHeader(byte[] p11, int p12) {
        if ((p11 != null) && (p12 >= 0) && (p11.length > p12 + 2)) {
            short v8;
            if ((p11[p12] & 15) == 15) {
                v8 = readShortAt(p11, p12);
                p12 = p12 + 1;
            } else {
                v8 = ((short) (p11[p12] & 255));
            }
            int v3 = p12 + 1;
            short v7;
            // A set high bit gives the count of length bytes that follow: 0x82 reads two bytes
            // big-endian, and any other count reads one. Example: 9F 02 06 gives tag 0x9F02, start
            // 3 and length 6, and that tag reads negative as a short.
            if ((p11[v3] & -128) == -128) {
                v7 = ((short) (p11[v3] & 127));
                v3 = v3 + 1;
            } else {
                v7 = 1;
            }
            short v9;
            if (v7 == 2) {
                v9 = readShortAt(p11, v3);
                v3 = v3 + 1;
            } else {
                v9 = ((short) (p11[v3] & 255));
            }
            ++v3;
            return (new short[] { v8, ((short) v3), v9});
        } else {
            return null;
        }
    }

    /**
     * 将指定的数据从指定的索引转为short。
     * 
     * @param p9
     *            指定的数据。
     * @param p10
     *            从指定的索引开始转。
     * @return 转换后的数据。
     */
    public static short readShortAt(byte[] p9, int p10) {
        return ((short) ((int) bytesToLong(p9, p10, 2, false)));
    }

    public static void endTransaction() {
        DebugLog.info(PosUtils.class, "TransEnd");
        // Only a count of exactly 1 is reset, so an end without a prior start does nothing.
        if (AppState.getInstance().transactionCount == 1) {
            setSystemProperty("cuppos.isworking", "false");
            PosSecurityManager.getDefault().SysSetAppServiceState(false);
            AppState.getInstance().transactionCount = AppState.getInstance().transactionCount - 1;
            DebugLog.info(PosUtils.class, "power键标志:" + getSystemProperty("persist.sys.pos_service_state", null));
        }
    }

    /**
     * 删除指定字符串尾部的F
     * 
     * @param p5
     *            指定的字符串
     * @return 操作之后的结果。
     */
    public static String stripTrailingF(String p5) {
        if (p5 != null && p5.length() >= 0) {
            int v2 = p5.length();
            // Only uppercase F (char 70) is removed. Example: 8986FFFF becomes 8986, and a string
            // made only of F becomes empty.
            while (v2 > 0 && p5.charAt(v2 - 1) == 70) {
                v2 = v2 - 1;
            }
            if (v2 == p5.length()) {
                return p5;
            } else {
                return p5.substring(0, v2);
            }
        } else {
            return "";
        }
    }

    /**
     * 将指定的数据从指定位置按指定字节数和高低字节序转为long类型数字。
     * 
     * @param p8
     *            指定的数据。
     * @param p9
     *            从指定的索引开始转。
     * @param p10
     *            字节数。
     * @param p11
     *            是否是低字节序。
     * @return 转换后的数据。
     */
    public static long bytesToLong(byte[] p8, int p9, int p10, boolean p11) {
        // A null array, a negative offset or a count below 1 all throw NullPointerException; a
        // range past the end throws IndexOutOfBoundsException. Example: bytes 12 34 read as 0x1234
        // big-endian and as 0x3412 little-endian.
        if (p8 == null || p9 < 0 || p10 < 1) {
            throw new NullPointerException("invalid byte array ");
        } else if (p8.length < p10 + p9) {
            throw new IndexOutOfBoundsException("invalid len: " + p8.length);
        } else {
            int v1 = p9 + p10;
            long v2;
            if (p11) {
                v2 = ((long) (p8[v1 - 1] & 255));
                for (int v0 = v1 - 2; v0 >= p9; --v0) {
                    v2 = v2 << 8 | ((long) (p8[v0] & 255));
                }
            } else {
                v2 = ((long) (p8[p9] & 255));
                for (int v0 = p9 + 1; v0 < v1; ++v0) {
                    v2 = v2 << 8 | ((long) (p8[v0] & 255));
                }
            }
            return v2;
        }
    }

    /**
     * 将指定的long类型数字转存到指定的缓冲区。
     * 
     * @param p8
     *            要转换的数字。
     * @param p10
     *            存储的缓冲区。
     * @param p11
     *            存储的起始位置。
     * @param p12
     *            转成字节数。
     * @param p13
     *            是否低字节序。
     * @return 错误代号（<0）或者存储的起始位置（==offset）。
     */
    public static int longToBytes(long p8, byte[] p10, int p11, int p12, boolean p13) {
        // Returns -1 without writing when the range is invalid. Otherwise it stores the low p12
        // bytes of the value across the range, little-endian from the offset or big-endian, and
        // returns the offset.
        if (p10 == null || p11 < 0 || p12 < 1 || p10.length < p11 + p12) {
            return -1;
        } else {
            int v1 = p11 + p12;
            int v2;
            if (p13) {
                v2 = p11;
                while (v2 < v1) {
                    p10[v2] = ((byte) ((int) (p8 & 255)));
                    p8 = p8 >> 8;
                    ++v2;
                }
            } else {
                v2 = v1 - 1;
                while (v2 >= p11) {
                    p10[v2] = ((byte) ((int) (p8 & 255)));
                    p8 = p8 >> 8;
                    --v2;
                }
            }
            return p11;
        }
    }


    /**
     * 将short类型数字转为2个字节（大端字节序）。
     * 
     * @param p5
     *            要转换的数字。
     * @return 转换后的字节数组。
     */
    public static byte[] shortToBytes(short p5) {
        byte[] v1 = new byte[2];
        longToBytes(((long) p5), v1, 0, 2, false);
        return v1;
    }

    public static String formatAmount(String p3) {
        // Text with a dot after its first character is returned as is. Otherwise leading zeros are
        // dropped, the rest is left-padded with zeros to at least three digits, and a dot goes
        // before the last two. Example: 000123 gives 1.23, 5 gives 0.05, and an empty string gives
        // 0.00.
        if (p3.indexOf(".") > 0) {
            return p3;
        }
        int v0;
        for (v0 = 0; v0 < p3.length(); ++v0) {
            if (p3.charAt(v0) != 48) {
                break;
            }
        }
        String v0_1 = "";
        while (v0 < p3.length()) {
            v0_1 = v0_1 + p3.charAt(v0);
            v0 = v0 + 1;
        }
        if (v0_1.length() < 3) {
            v0_1 = "000" + v0_1;
            v0_1 = v0_1.substring(v0_1.length() - 3);
        }
        return v0_1.substring(0, v0_1.length() - 2) + "." + v0_1.substring(v0_1.length() - 2);
    }

    public static String normalizeNumber(String p3) {
        // Null or empty input gives 0. The first dot is removed when it is not leading. Results of
        // four or more characters lose their leading zeros, while shorter ones keep them. Example:
        // 0012.50 gives 1250, 0.5 gives 05, and 0000 gives an empty string.
        if (p3 != null && p3.length() != 0) {
            int v1 = p3.indexOf(".");
            if (v1 > 0) {
                p3 = p3.substring(0, v1) + p3.substring(v1 + 1);
            }
            if (p3.length() < 4) {
                return p3;
            } else {
                v1 = 0;
                while (v1 < p3.length()) {
                    if (p3.charAt(v1) != 48) {
                        break;
                    }
                    ++v1;
                }
                return p3.substring(v1);
            }
        } else {
            return "0";
        }
    }
}
