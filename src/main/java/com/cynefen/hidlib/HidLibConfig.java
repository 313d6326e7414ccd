/*
 * Process-wide mutable settings, read and written through HIDManager and its receiver.
 */
package com.cynefen.hidlib;

public class HidLibConfig {

    public static String format = "UTF-8";// 改变输入输出的数据格式
    public static long timelone = 500;// 定时发送时间（单位为毫秒）
    public static int hidStatus = 1;  // 连接状态
}
