/*
 * Byte codes for HID messages, in three groups: command types (restart -1, local 0, NFC 1),
 * commands within a type, and their parameters. Values repeat across groups, so a code has meaning
 * only together with its group.
 */
package com.lorvevia.sdk;

public class HidCmd {

    /**
     * TYPE_RESTART and REBOOT share -1, so they can be told apart only by where they are used.
     */
    public final static byte HID_CMD_TYPE_RESTART = -1;
    public final static byte HID_CMD_REBOOT = -1;

    public final static byte HID_CMD_TYPE_LOCAL = 0;
    public final static byte HID_CMD_UPDATE = 1;
    public final static byte HID_CMD_PARAM_UPDATE_BEGIN = 0;
    public final static byte HID_CMD_PARAM_UPDATE_END = 1;
    public final static byte HID_CMD_PARAM_UPDATE_DATA = 2;
    public final static byte HID_CMD_PARAM_UPDATE_SUCCESS = 3;
    /**
     * Cast of 0xFF, which is -1 as a signed byte, the same value as the restart codes.
     */
    public final static byte HID_CMD_PARAM_UPDATE_ERROR = (byte) 0xFF;

    public final static byte HID_CMD_TYPE_NFC = 1;
    public final static byte HID_CMD_NFCA = 0x00;
    public final static byte HID_CMD_NFCB = 0x10;
    public final static byte HID_CMD_NFC_CFG = 0x11;
    public final static byte HID_CMD_NFCV = 0x50;
    public final static byte HID_CMD_PARAM_NFC_ON = 0x00;
    public final static byte HID_CMD_PARAM_NFC_OFF = 0x01;
    public final static byte HID_CMD_PARAM_NFC_IMG_ON = 0x02;
    public final static byte HID_CMD_PARAM_NFC_IMG_OFF = 0x03;
    public final static byte HID_CMD_PARAM_NFC_APDU_ON = 0x04;
    public final static byte HID_CMD_PARAM_NFC_APDU_OFF = 0x05;
    public final static byte HID_CMD_PARAM_NFC_ERROR = 0x1F;
    /**
     * The session parameters are not in numeric order here: ENTER 0x10, CMD 0x11, LEAVE 0x12, TYPE
     * 0x13.
     */
    public final static byte HID_CMD_PARAM_NFC_ENTER = 0x10;
    public final static byte HID_CMD_PARAM_NFC_CMD = 0x11;
    public final static byte HID_CMD_PARAM_NFC_TYPE = 0x13;
    public final static byte HID_CMD_PARAM_NFC_LEAVE = 0x12;


    /**
     * Parameters for the restart type: 0x00 restarts everything, 0x01 only NFC.
     */
    public final static byte HID_CMD_RESTART_ALL = 0x00;
    public final static byte HID_CMD_RESTART_NFC = 0x01;

    /**
     * APDU codes sit in the block of each card family: NFC-A 0x2x, NFC-B 0x3x, NFC-V next to NFCV
     * 0x50. FIND is always one above the base code.
     */
    public final static byte HID_CMD_NFCA_APDU = 0x20;
    public final static byte HID_CMD_NFCA_APDU_FIND = 0x21;
    public final static byte HID_CMD_NFCB_APDU = 0x30;
    public final static byte HID_CMD_NFCB_APDU_FIND = 0x31;
    public final static byte HID_CMD_NFCA_APDU_SUBTYPE = 0x22;
    public final static byte HID_CMD_NFCV_APDU = 0x51;
    public final static byte HID_CMD_NFCV_APDU_FIND = 0x52;
}
