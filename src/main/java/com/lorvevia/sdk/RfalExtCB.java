/*
 * Callback whose onCmd takes a command byte array and returns bytes.
 */
package com.lorvevia.sdk;

public interface RfalExtCB {
    byte[] onCmd(byte[] cmd);
}
