/*
 * Stand-in for the card engine's JNI NativeUtils (native code served by no registry), which keeps
 * the engine's app id: kept here in memory.
 */
package com.vallerex.jni;

public class NativeUtils {
    private static String appid;

    public static String getAppid() { return appid; }

    public static void setAppid(String value) { appid = value; }
}
