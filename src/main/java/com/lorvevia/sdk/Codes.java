/*
 * Constants shared between the Java layer and the native reader library. Reader status codes come
 * back from EidJni.getStatus, and the I/O type strings and baud rates are inputs to init. The log
 * levels arrive in EidJni.onLogCB, and the NFC type and subtype bytes fill the config arrays built
 * by setNfcCmdSwitch. The notify codes are the type values that EidJni.idcardCallback switches on
 * to route events to CheckCardCB or NfcCmdCB, so numeric clashes between groups decide routing.
 */
package com.lorvevia.sdk;

public class Codes {
    /**
     * Reader states from getStatus. EidJni.isStart tests status >= ES_IDCARD_STARTING, so STARTING
     * (2), RUNNING (3) and PAUSE (4) all count as started, while STOP, STOPPING and the negative
     * error codes do not; the numeric order matters.
     */
    public static final int ES_IDCARD_ERROR = -1;
    public static final int ES_IDCARD_ERROR_IO = -2;
    public static final int ES_IDCARD_STOP = 0;
    public static final int ES_IDCARD_STOPPING = 1;
    public static final int ES_IDCARD_STARTING = 2;
    public static final int ES_IDCARD_RUNNING = 3;
    public static final int ES_IDCARD_PAUSE = 4;

    public static final int ES_EID_SDK_HOSTIDX_J = 0;
    public static final int ES_EID_SDK_HOSTIDX_F = 1;

    /**
     * Transport names passed as the iotype argument of native init. initUsbHid, initUart and
     * initBle pass USBHID, UART and BLE. USBHID_SS is not passed by the shown helpers; initUsbHid
     * sends its ssHid flag through setUsbHid and still passes USBHID to init.
     */
    public static final String ES_EID_SDK_IOTYPE_BLE = "BLE";
    public static final String ES_EID_SDK_IOTYPE_USBHID = "USBHID";
    public static final String ES_EID_SDK_IOTYPE_USBHID_SS = "USBHID_SS";
    public static final String ES_EID_SDK_IOTYPE_UART = "UART";

    /**
     * Each value equals the baud rate in its name and is meant for the baudrate argument of
     * initUart and setUart.
     */
    public static final int ES_UART_115200 = 115200;
    public static final int ES_UART_230400 = 230400;
    public static final int ES_UART_460800 = 460800;
    public static final int ES_UART_500000 = 500000;
    public static final int ES_UART_576000 = 576000;
    public static final int ES_UART_921600 = 921600;

    /**
     * Levels received as the type argument of EidJni.onLogCB. Without a LogCB, INFO, WARN and
     * ERROR map to Log.i, Log.w and Log.e, and NULL, DEBUG and any other value fall to Log.d.
     */
    public static final int ES_LOG_LEVEL_NULL = 0;
    public static final int ES_LOG_LEVEL_DEBUG = 1;
    public static final int ES_LOG_LEVEL_INFO = 2;
    public static final int ES_LOG_LEVEL_WARN = 3;
    public static final int ES_LOG_LEVEL_ERROR = 4;

    /**
     * These share the numbers 2 to 5 with the matching NFC_TYPE constants below, and this group
     * has no entries for 0 or 1.
     */
    public static final int NFC_RFAL_NFCF = 2;
    public static final int NFC_RFAL_NFCV = 3;
    public static final int NFC_RFAL_ST25TB = 4;
    public static final int NFC_RFAL_AP2P = 5;

    /**
     * Cast to byte, these become the first byte of the setNfcCmdSwitch config array; EidSdk uses
     * NFCA (0) and NFCV (3).
     */
    public static final int NFC_TYPE_NFCA = 0;
    public static final int NFC_TYPE_NFCB = 1;
    public static final int NFC_TYPE_NFCF = 2;
    public static final int NFC_TYPE_NFCV = 3;
    public static final int NFC_TYPE_ST25TB = 4;
    public static final int NFC_TYPE_AP2P = 5;

    /**
     * Subtype byte for setNfcACmdSwitch. The values combine as bits: T4T_NFCDEP 0x60 is T4T 0x20
     * OR NFCDEP 0x40.
     */
    public static final int NFCA_SUBTYPE_T2T = 0x00;
    public static final int NFCA_SUBTYPE_T1T = 0x01;
    public static final int NFCA_SUBTYPE_NFCDEP = 0x40;
    public static final int NFCA_SUBTYPE_T4T = 0x20;
    public static final int NFCA_SUBTYPE_T4T_NFCDEP = 0x60;

    /**
     * idcardCallback passes these to NfcCmdCB with the raw byte data, not as text.
     */
    public static final int NFC_NOTIFY_FIND = 90;
    public static final int NFC_NOTIFY_UID = 91;
    public static final int NFC_NOTIFY_CMD = 92;
    public static final int NFC_NOTIFY_LEAVE = 93;
    public static final int NFC_NOTIFY_ERROR = -90;

    /**
     * Only BANK_NOTIFY_SUCCESS has its own case in idcardCallback, where its bytes become a
     * String. LEAVE, FIND and ERROR fall into the default branch, which also converts non-null
     * data to a String.
     */
    public static final int BANK_NOTIFY_LEAVE = 200;
    public static final int BANK_NOTIFY_FIND = 201;
    public static final int BANK_NOTIFY_SUCCESS = 202;
    public static final int BANK_NOTIFY_ERROR = -201;

    /**
     * Card event codes routed to CheckCardCB. FIND and FIND_RF deliver the first data byte as a
     * character, and UUID and RF_UID deliver the data as hex text.
     */
    public static final int ESIDCARD_NOTIFY_LEAVE = 0;
    public static final int ESIDCARD_NOTIFY_FIND = 1;
    public static final int ESIDCARD_NOTIFY_SUCCESS = 2;
    public static final int ESIDCARD_NOTIFY_REQID = 3;
    public static final int ESIDCARD_NOTIFY_UUID = 4;
    public static final int ESIDCARD_NOTIFY_ERROR = -1;

    public static final int ESIDCARD_NOTIFY_FIND_RF = 5;
    public static final int ESIDCARD_NOTIFY_RF_UID = 6;
    public static final int ESIDCARD_NOTIFY_RF_SUCCESS = 7;
    public static final int ESIDCARD_NOTIFY_IGNORE = 8;

    /**
     * READ and GETINFO are both -3, and IDCARDINFO and REQUEST are both -2. A receiver that
     * switches on the number sees each pair as one case.
     */
    public static final int ESIDCARD_NOTIFY_ERROR_READ = -3;
    public static final int ESIDCARD_NOTIFY_ERROR_GETINFO = -3;

    public static final int ESIDCARD_NOTIFY_ERROR_IDCARDINFO = -2;
    public static final int ESIDCARD_NOTIFY_ERROR_SOCKET = -4;
    public static final int ESIDCARD_NOTIFY_ERROR_REQUEST = -2;

    // 证件类型
    public static final String ESIDCARD_IDTYPE_N = "01";
    public static final String ESIDCARD_IDTYPE_I = "13";
    public static final String ESIDCARD_IDTYPE_J = "14";

    // 证件分类代码
    public static final String ESIDCARD_CLASSIFY_IDCARD = "1";
    public static final String ESIDCARD_CLASSIFY_EID = "2";

    // NFC射频类型
    public static final byte ESIDCARD_RFTYPE_NFCA = 0x41;  // A类卡
    public static final byte ESIDCARD_RFTYPE_NFCB = 0x42;  // B类卡
    public static final byte ESIDCARD_RFTYPE_NFCF = 0x46;  // F类卡
    public static final byte ESIDCARD_RFTYPE_NFCV = 0x56;  // V类标签
}
