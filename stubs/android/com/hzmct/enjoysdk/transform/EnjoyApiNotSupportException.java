/*
 * Stand-in for the Hzmct board SDK's "API not supported on this device" exception (EnjoySDK,
 * served by no registry).
 */
package com.hzmct.enjoysdk.transform;

public class EnjoyApiNotSupportException extends RuntimeException {
    public EnjoyApiNotSupportException(String api) { super(api + " is not supported"); }
}
