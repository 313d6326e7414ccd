package com.tool;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 一个已连接扫码器的连接、端点、收发队列与协议状态
 */
class UsbScanDevice {
    private final int node;

    int UsbStatus;
    UsbDeviceConnection DevConnect;
    UsbEndpoint epIn;
    UsbEndpoint epOut;
    final Queue<Scan.SEND_DATA_LIST_UNIT_T> SendArray = new ConcurrentLinkedQueue<>();
    final Queue<byte[]> RecvArray = new ConcurrentLinkedQueue<>();

    byte[] s_ucRxProcessBuf = new byte[63488 + 64];
    int s_uiRxProcessLen;
    byte[] s_ucRxCmdData = new byte[63488 + 64];
    int s_uiRxCmdDataLen;
    int s_ucRxWaitCnt;
    int iGiveUpNum;

    byte s_eWaitReplyCmd = Scan.CTS_CMD_TYPE_E.CTS_WAIT_CMD_NULL;
    int s_ucHeartbeatCnt;
    boolean s_uiEnSign;
    boolean s_uiSignIsSucc;
    boolean s_uiSignWaitAck;
    ScanProductInfo s_tProductInfo = new ScanProductInfo();

    UsbScanDevice(int node) {
        this.node = node;
    }

    int GetNode() {
        return node;
    }
}
