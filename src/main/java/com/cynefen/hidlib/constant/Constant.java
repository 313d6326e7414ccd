/*
 * Groups pen message type codes and connection-stage codes as interface constants, which Java
 * makes implicitly public, static and final.
 */
package com.cynefen.hidlib.constant;

public interface Constant {
    //上下笔类型
    byte PEN102_DOWN_MESSAGE = (byte) 0xE6;
    byte PEN102_UP_MESSAGE = (byte) 0xE7;
    byte PEN102_COODINAT_MESSAGE = (byte) 0x8E;
    byte PEN102_SOFTWARE_VERSION_MESSAGE = (byte) 0xC2;
    byte PEN102_SEQUENCE_NUMBER_MESSAGE = (byte) 0xC1;

    //上下笔类型
    int PEN_EVENT_MESSAGE = 0x11;
    /**
     * Both values exceed 0xFF, so unlike the byte codes above they cannot travel in a single byte
     * field.
     */
    int PEN_EVENT_MESSAGE_DOWN = 0x116;
    int PEN_EVENT_MESSAGE_UP = 0x115;
    int PEN_POSITION_MESSAGE = 0x12;
    int PEN_NO_POSITIOB_MESSAGE = 0x13;
    int PEN_INFO_MESSAGE = 0x14;
    int PEN_MULTI_POSITION_MESSAGE = 0x16;
    /* 数据响应 */
    int PEN_REQUEST_RESPONSE_MESSAGE = 0x10;

    /**
     * 连接设备超时的状态
     */
    interface ConnectDeviceConstant {
        int FIND_USB_DEVICE = 0x01;
        int FIND_INTERFACE = 0x02;
        int FIND_ENDPOINT = 0x03;

    }
}
