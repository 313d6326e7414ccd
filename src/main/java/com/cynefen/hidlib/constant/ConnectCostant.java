/*
 * Defines four distinct integer USB connection and communication state codes, 0 through 3.
 */
package com.cynefen.hidlib.constant;

public interface ConnectCostant {
    /**
     * 连接hid时的状态
     */
    int USB_CONNECT = 0;
    int USB_DISCONNECT = 1;
    int COMMUNICATION_OPEN = 2;
    int COMMUNICATION_CLOSE = 3;
}
