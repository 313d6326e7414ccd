/*
 * Talks to USB HID scanners that match one vendor and product id, using a framed command protocol
 * carried in 64-byte interrupt reports. Each public ts_scan_* call builds a command and queues it
 * with _hd_ts_scan_send_cmd_list. SendThread then frames and checksums the command in
 * _hd_ts_scan_send_cmd and writes it in 56-byte chunks through _ts_scan_comm_write, while the
 * caller polls _hd_ts_wait_reply until the device's s_eWaitReplyCmd is cleared. ReadThread drains
 * each IN endpoint into a reassembly buffer and parses extended frames (0xFF header, 16-bit
 * length) or short frames (1-byte length); it stores reply payloads in s_ucRxCmdData, queues ACKs
 * and hands decode data to the registered callback. findPortDevice rebuilds the device list shared
 * by both threads, the public calls and the broadcast receiver, on init and on every USB
 * broadcast. ts_scan_init must run first, because it creates the threads and the UsbManager that
 * every other path uses.
 */
package com.tool;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Scan {

    /**
     * Upper bound on the bytes ts_scan_custom_data_write sends; a longer request is cut to this
     * length rather than rejected, so the caller is told success for a partial write.
     */
    private static final int DB_CUSTOM_DATA_MAX_LEN = 2048;
    /**
     * ts_scan_set_nfc_key_a and ts_scan_set_nfc_key_b accept only this exact length, and
     * ts_scan_nfc_change_mf1_key requires it, or twice it when the key direction is 2.
     */
    private static final byte DB_NFC_KEY_LEN = 0x06;                /**< NFC 秘钥长度 */
    /**
     * ts_scan_nfc_block_data_write refuses any length other than this one block, so multi-block
     * writes must be split by the caller.
     */
    private static final byte DB_NFC_BLOCK_DATA_LEN = 0x10;

    /**
     * Opcodes and frame-layout constants of the device protocol; opcodes above 0x7F are stored as
     * negative bytes, so they match only when compared against bytes read straight from a buffer,
     * never against values masked with 0xFF.
     */
    static class CTS_CMD_TYPE_E {
        /**
         * A parameter request (0xC7) is answered by a frame carrying opcode 0xC6, which is why
         * every getter waits for 0xC6 rather than for the request opcode.
         */
        private static final byte CMD_TYPE_PARAM_REQUEST = (byte) 0xC7;                //< 请求配置参数
        private static final byte CMD_TYPE_PARAM_SEND = (byte) 0xC6;                    //< 发送配置
        private static final byte CMD_TYPE_LONG_PARAM_REQUEST = (byte) 0xA0;        //< 长参数配置请求
        private static final byte CMD_TYPE_LONG_PARAM_SEND = (byte) 0xA1;            //< 长参数配置发送
        private static final byte CMD_TYPE_READER_AUTO = (byte) 0xF5;                //< 上送所有解码数据
        private static final byte CMD_TYPE_CFG_PARAM_SEND = (byte) 0xFC;        //< 配置前申请保存参数
        private static final byte CMD_TYPE_DECODE_1D = (byte) 0xF3;                  //< 上送1D解码数据
        private static final byte CMD_TYPE_DECODE_2D = (byte) 0xF4;                  //< 上送2D解码数据
        private static final byte CMD_TYPE_HEARTBEAT_NEED_ACK = (byte) 0x51;        //< 上传心跳包（需要应答）
        private static final byte CMD_TYPE_HEARTBEAT = (byte) 0x50;                //< 心跳包
        /**
         * ACK and NAK are the only pair the reply matching treats specially: a NAK that arrives
         * while an ACK is awaited is recorded so the waiting caller returns -1 at once instead of
         * timing out.
         */
        private static final byte CMD_TYPE_CMD_ACK = (byte) 0xD0;                  //< 应答
        private static final byte CMD_TYPE_CMD_NAK = (byte) 0xD1;                  //< 否定应答
        private static final byte CMD_TYPE_START_DECODE = (byte) 0xE4;               //< 触发解码
        private static final byte CMD_TYPE_STOP_DECODE = (byte) 0xE5;                //< 取消解码
        private static final byte CMD_TYPE_SEND_FLASH_DECODE_DATA = (byte) 0xB0;      //< 发送flash解码数据

        /**
         * Sentinel kept in a device's s_eWaitReplyCmd when no reply is pending; the receive
         * parsers write it when the awaited opcode arrives, and that change is the only success
         * signal _hd_ts_wait_reply looks for.
         */
        public static final byte CTS_WAIT_CMD_NULL = (byte) 0xFF;        //< 无回应

        private static final byte CMD_TYPE_REQUEST_REVISION = (byte) 0xA3;        //< 请求版本
        private static final byte CMD_TYPE_REPLY_REVISION = (byte) 0xA4;               //< 返回版本
        private static final byte CMD_TYPE_SCAN_DISABLE = (byte) 0xEA;               //< 禁止产品
        private static final byte CMD_TYPE_SCAN_ENABLE = (byte) 0xE9;               //< 使能产品
        private static final byte CMD_TYPE_USB_KBW_HID_SWITCH = (byte) 0x54;             // USB KBW HID 模式切换

        private static final byte CMD_TYPE_PRODUCE_INFO_SEND = (byte) 0xB1;

        /*授权验证*/
        private static final byte CMD_TYPE_SIGN_AUTH_REQUEST = (byte) 0x57;
        /************************************/
        private static final byte CMD_TYPE_CUSTOM_DATA_LOAD = (byte) 0x98;                //< 请求custom 数据
        private static final byte CMD_TYPE_CUSTOM_DATA_SAVE = (byte) 0x97;                //< 写入custom 数据
        private static final byte CMD_TYPE_REQUEST_DECODE_STATUS = (byte) 0xA9;        //< 请求解码状态
        private static final byte CMD_TYPE_REPLY_DECODE_STATUS = (byte) 0xA8;           //< 返回解码状态

        /*******************MAC播*****************************/
        private static final int CTS_CMD_EXT_LEN1_INDEX = 0x00;
        /**
         * Extended frame layout: byte 0 is 0xFF, the opcode sits at index 1 and again at index 4,
         * a big-endian 16-bit length at 2..3, source at 5, status at 6 and payload from 7, with
         * two checksum bytes after the counted length.
         */
        private static final int CTS_CMD_EXT_OPCODE1_INDEX = 0x01;
        private static final int CTS_CMD_EXT_LEN2_H_INDEX = 0x02;
        private static final int CTS_CMD_EXT_LEN2_L_INDEX = 0x03;
        private static final int CTS_CMD_EXT_OPCODE2_INDEX = 0x04;
        private static final int CTS_CMD_EXT_SOURCE_INDEX = 0x05;
        private static final int CTS_CMD_EXT_STATUS_INDEX = 0x06;
        private static final int CTS_CMD_EXT_DATA_START_INDEX = 0x07;

        private static final int CTS_CMD_EXT_HEAD_LEN = 7;
        /**
         * Seven header bytes plus two checksum bytes, so nine is the shortest extended frame, one
         * with an empty payload.
         */
        private static final int CTS_CMD_EXT_MIN_LEN = 9;

        private static final byte CMD_TYPE_PLAY_VOICE_DATA = (byte) 0x80;           /**< 播放语音 */
        private static final byte CMD_TYPE_PLAY_VOICE_SUCC_RECEIPT = (byte) 0x81;   /**< 播报success(收款)           */
        private static final byte CMD_TYPE_PLAY_VOICE_SUCC_REFUND = (byte) 0x82;   /**< 播报success(退款)        */
        private static final byte CMD_TYPE_PLAY_VOICE_REFUND_SUCC = (byte) 0x85;   /**< 播报error                */
        private static final byte CMD_TYPE_PLAY_VOICE_INPUT_PASSCODE = (byte) 0x84;   /**< 播报请输入6-24位数字或者字母的密码    */
        private static final byte CMD_TYPE_PLAY_VOICE_PAY_CODE = (byte) 0x83;   /**< 请出示付款码                        */
        private static final byte CMD_TYPE_PLAY_VOICE_PAY_FAIL = (byte) 0x86;   /**< 播放支付失败                            */

        private static final byte CMD_TYPE_CFG_MQTT_PORT = (byte) 0x60;    /**< MQTT PORT 配置 */
        private static final byte CMD_TYPE_GET_MQTT_PORT = (byte) 0x61;    /**< MQTT PORT 读取 */
        private static final byte CMD_TYPE_CFG_MQTT_ADD = (byte) 0x62;    /**< MQTT add 配置 */
        private static final byte CMD_TYPE_GET_MQTT_ADD = (byte) 0x63;    /**< MQTT ADD 读取 */
        private static final byte CMD_TYPE_CFG_MQTT_NAME = (byte) 0x64;    /**< MQTT NAME 配置 */
        private static final byte CMD_TYPE_GET_MQTT_NAME = (byte) 0x65;    /**< MQTT NAME 读取 */
        private static final byte CMD_TYPE_CFG_MQTT_ACCOUNT = (byte) 0x66;    /**< MQTT ACCOUNT 配置 */
        private static final byte CMD_TYPE_GET_MQTT_ACCOUNT = (byte) 0x67;    /**< MQTT ACCOUNT 读取 */
        private static final byte CMD_TYPE_CFG_MQTT_PASSWORD = (byte) 0x68;    /**< MQTT PASSWORD 配置 */
        private static final byte CMD_TYPE_GET_MQTT_PASSWORD = (byte) 0x69;    /**< MQTT PASSWORD 读取 */

        private static final byte CMD_TYPE_FACTORY_CHECK_INFO = (byte) 0x91; /**< 出厂检查相关信息*/
        private static final byte CMD_TYPE_BEEP = (byte) 0xE6;
        private static final byte CMD_TYPE_AIM_OFF = (byte) 0xC4;

        private static final byte CMD_TYPE_SCAN_LOCK_KEY_CHANGE = (byte) 0x95;
        private static final byte CMD_TYPE_SCAN_LOCK_KEY_REQUEST = (byte) 0x94;
        private static final byte CMD_TYPE_SCAN_LOCK_KEY_SEND = (byte) 0x93;
        private static final byte CMD_TYPE_SCAN_UNLOCK = (byte) 0x92;

        private static final byte CMD_TYPE_NFC_NXP_READ = (byte) 0xA5;       /**< NXP*/
        private static final byte CMD_TYPE_NFC_NXP_REPLY = (byte) 0xA6;       /**< NXP*/
        private static final byte CMD_TYPE_NFC_NXP_KEY = (byte) 0xAA;            /**< NXP*/
        private static final byte CMD_TYPE_NFC_NXP_WRITE = (byte) 0xA7;       /**< NXP*/

        /**
         * 62 * 1024 = 63488, the same figure the receive loop uses as a literal limit for its
         * reassembly buffer and the send path uses as the largest payload it accepts.
         */
        public static final int CTL_COMM_RX_MAX_LEN = 62 * 1024;
        private static final int CTS_DECODE_DATA_LEN = 62 * 1024;
        private static final int CTS_CMD_MAX_LEN = 255;
        /**
         * Four header bytes plus two checksum bytes make six, the shortest short frame.
         */
        private static final int CTS_CMD_MIN_LEN = 6;

        /**
         * Short frame layout: byte 0 is a length that counts the header and payload but not the
         * two trailing checksum bytes; opcode, source and status follow, and the payload starts at
         * index 4.
         */
        private static final int CTS_CMD_HEAD_LEN = 4;
        private static final int CTS_CMD_LEN_INDEX = 0x00;
        private static final int CTS_CMD_OPCODE_INDEX = 0x01;
        private static final int CTS_CMD_SOURCE_INDEX = 0x02;
        private static final int CTS_CMD_STATUS_INDEX = 0x03;
        private static final int CTS_CMD_DATA_START_INDEX = 0x04;
    }

    /**
     * Trigger-mode codes in the device's own numbering; the caller-facing values 0..6 in
     * DB_TRIGGER_MODE_E are translated to and from these by the two trigger-mode converters at the
     * end of the class.
     */
    static class CTS_TRIGGER_MODE_E {
        private static final byte TRIGGER_MODE_LEVEL = 0x00;
        private static final byte TRIGGER_MODE_PULSE = 0x02;
        private static final byte TRIGGER_MODE_CONTINUOUS = 0x04;
        private static final byte TRIGGER_MODE_BLINK = 0x07;
        private static final byte TRIGGER_MODE_HOST = 0x08;
        private static final byte TRIGGER_MODE_AUTOSENS = 0x09;
        private static final byte TRIGGER_MODE_KEY_CONTINUOUS = 0x0A;
        private static final byte TRIGGER_MODE_KEY_AUTOSENS = 0x0B;
    }

    private static final String TAG = "USB_HOST";

    /**
     * what codes for messages posted through ScanMsg: STATUS carries the new node in arg1 when a
     * device is added, TEXT carries a message string in obj, and CLEAR is posted at the start of
     * every rescan.
     */
    public static final int HANDLER_SCAN_STATUS = 1;
    public static final int HANDLER_SCAN_DEC = 2;
    public static final int HANDLER_SCAN_TEXT = 4;
    public static final int HANDLER_SCAN_CLEAR = 5;
    public static final int HANDLER_SCAN_VERSION_TEXT = 6;

    /**
     * Action of the PendingIntent handed to requestPermission; mUsbReceiver is registered for it,
     * and a granted result makes the receiver run a fresh scan.
     */
    private static final String ACTION_DEVICE_PERMISSION = "com.tool.USB_PERMISSION"; //获取权限广播

    /**
     * findPortDevice opens only devices whose vendor and product ids equal these two values; every
     * other attached device produces a TEXT message instead.
     */
    final static int gVID = 0xAF99, gPID = 0x8004; // Pid&vid

    private UsbManager myUsbManager; //USB管理器：负责管理USB设备的类
    private PendingIntent myPermissionIntent;
    /**
     * Holds only the matching device most recently seen by the scan loop; per-device connection
     * state lives in the UsbScanDevice entries of myDeviceList.
     */
    private UsbDevice myUsbDevice;  //连接到Android设备的USB设备（外围设备）
    private UsbInterface myInterface; //一个USB接口，即一个USB设备提供的一种功能
    private Context myContext;
    private Handler myHandler;

    /**
     * Created once by ts_scan_init and told to stop by ts_scan_deinit; _hd_ts_scan_send_cmd_list
     * wakes sendTd after every enqueue.
     */
    private SendThread sendTd;
    private ReadThread rcvTd;

    /**
     * Node number given to the next device added. It resets to 0 on each rescan and grows only
     * when a device is added, so node n is always at list index n; after re-enumeration the same
     * node can refer to a different physical device.
     */
    private int baseNode;

    /**
     * Receive loop that starts its own thread in the constructor and runs one pass over all
     * devices every 10 ms until exit is set.
     */
    private class ReadThread implements Runnable {
        Thread t;
        String name;

        ReadThread(String name) {
            this.name = name;
            t = new Thread(this, this.name);
            t.start();
        }

        /**
         * Volatile so the write from ts_scan_deinit on another thread is seen; the flag is checked
         * only between passes, so the current pass always completes first.
         */
        public volatile boolean exit = false;

        public void run() {

            while (!exit) {

                try {
                    // The pass's return value is ignored; -1 only means the pass ended early, and
                    // the next pass starts after the same 10 ms sleep.
                    _hd_ts_scan_rcv_data_process();
                    Thread.sleep(10);
                } catch (InterruptedException e) {

                }
            }
        }

        public void exit() {
            exit = true;
        }

        public void clear() {

        }

        /***
         * USB Port数据读出线程
         * @return -1:读取数据失败
         */
        private int _hd_ts_scan_rcv_data_process() throws InterruptedException {

            // One receive pass: for each device in list order it drains the IN endpoint into
            // RecvArray, moves queued chunks into the reassembly buffer, then consumes at most one
            // frame or one junk byte, so a burst of frames is worked off one frame per pass.
            int ret;
            int i = 0;
            int TimeOutMs = 10;
            // Size snapshot taken once; because the list can shrink during a rescan, each index is
            // checked again under the list lock before use.
            int iSize = myDeviceList.size();

            for (i = 0; i < iSize; i++) {

                // The broadcast receiver sets this before rebuilding the list; taking it here
                // abandons the pass so no device object from the old list is used, and the early
                // break makes the pass return -1.
                if (HubRcvFlag) {
                    HubRcvFlag = false;
                    break;
                }

                final UsbScanDevice tsUsbDev;
                synchronized (myDeviceList) {
                    if (i >= myDeviceList.size())
                        break;

                    tsUsbDev = myDeviceList.get(i);
                }
                // Status 3 means both the IN (0x01) and OUT (0x02) interrupt endpoints were found;
                // a device not in that state pauses the pass 50 ms and ends it, so devices after
                // it are not read this pass.
                if (tsUsbDev.UsbStatus != 3) {

                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
                }

                byte[] tmpBuf = new byte[64];

                // Drain loop: each full 64-byte report is kept and the loop ends on any other
                // transfer result, such as a timeout, or on a report whose last byte is nonzero.
                while (true) {
                    ret = tsUsbDev.DevConnect.bulkTransfer(tsUsbDev.epIn, tmpBuf, 64, TimeOutMs);
                    if (ret == 64) {

                        // The timeout goes back to 10 ms on each full report and becomes 30 ms
                        // after a marked report with a zero last byte, so continuation reports get
                        // a longer wait; reports without the 0x01 marker are dropped and leave the
                        // timeout at 10.
                        if (10 != TimeOutMs)
                            TimeOutMs = 10;

                        if (tmpBuf[0] == 0x01) {

                            // Byte 1 is the payload length read unsigned and clamped to the 62
                            // bytes after the two-byte report header; for example a corrupt length
                            // of 0xFF copies only 62 bytes.
                            int TmpBufLen = Math.min(tmpBuf[1] & 0xFF, tmpBuf.length - 2);
                            byte[] rcvbuf = new byte[TmpBufLen];
                            System.arraycopy(tmpBuf, 2, rcvbuf, 0, TmpBufLen);
                            // RecvArray works as a queue (poll is used below), holding each
                            // report's payload as a separate chunk until it fits in the reassembly
                            // buffer.
                            tsUsbDev.RecvArray.add((byte[]) rcvbuf.clone());

                            if (tmpBuf[63] != 0x00) {
                                break;
                            }

                            if (10 == TimeOutMs)
                                TimeOutMs = 30;

                        }
                    } else {
                        break;
                    }
                }

                // Chunks move into s_ucRxProcessBuf only while at least 64 bytes of room remain
                // under 63488, more than the 62-byte largest chunk; a chunk that does not fit
                // stays queued until parsed bytes have been discarded.
                while (true) {
                    if (tsUsbDev.RecvArray.size() > 0) {
                        if ((tsUsbDev.s_uiRxProcessLen + 64) <= 63488) {
                            byte[] cache = tsUsbDev.RecvArray.poll(); // 用poll方法，当arraylist为空时，直接返回NULL，不会出现异常
                            System.arraycopy(cache, 0, tsUsbDev.s_ucRxProcessBuf, tsUsbDev.s_uiRxProcessLen, cache.length);
                            // Any new bytes reset the wait counter, so the give-up rule below
                            // counts only passes in which nothing arrived.
                            tsUsbDev.s_ucRxWaitCnt = 0;
                            tsUsbDev.s_uiRxProcessLen += cache.length;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }

                if (0 != tsUsbDev.s_uiRxProcessLen) {

                    if (tsUsbDev.s_uiRxProcessLen > 63488) {
                        tsUsbDev.s_uiRxProcessLen = 63488;
                    }

                    // The extended parser runs first and the short parser only when it returns 0.
                    // Both parsers return more than 0 for the bytes to discard (a frame used or a
                    // bad checksum), 0 when byte 0 does not start their format, and less than 0
                    // when the frame is still incomplete.
                    tsUsbDev.iGiveUpNum = 0;
                    if (0 == tsUsbDev.iGiveUpNum) {
                        tsUsbDev.iGiveUpNum = _hd_ts_scan_rcv_cmd_extend_process(tsUsbDev.GetNode(), tsUsbDev.s_ucRxProcessBuf, tsUsbDev.s_uiRxProcessLen);
                    }
                    if (0 == tsUsbDev.iGiveUpNum) {
                        tsUsbDev.iGiveUpNum = _hd_ts_scan_rcv_cmd_process(tsUsbDev.GetNode(), tsUsbDev.s_ucRxProcessBuf, tsUsbDev.s_uiRxProcessLen);
                    }

                    // An incomplete frame is kept, but after 30 passes in a row without new bytes
                    // a single leading byte is dropped so a bad length field cannot stall the
                    // stream for good.
                    if (tsUsbDev.iGiveUpNum < 0) {

                        tsUsbDev.s_ucRxWaitCnt++;

                        if (tsUsbDev.s_ucRxWaitCnt >= 30) {
                            tsUsbDev.iGiveUpNum = 1;
                        }
                    }

                    // Neither format matched, so one byte is dropped and the next byte is tried as
                    // a header on the following pass; for example a stray 0x02 at the front costs
                    // one pass.
                    if (0 == tsUsbDev.iGiveUpNum) {
                        tsUsbDev.iGiveUpNum = 1;
                    }

                    // Still incomplete and not yet given up: the whole pass stops with -1, keeping
                    // the bytes, and devices later in the list wait for the next pass.
                    if (tsUsbDev.iGiveUpNum <= 0) {
                        return -1;
                    }

                    // 丢弃已处理的数据
                    int k = 0;
                    // Shifts the unparsed tail to the front; for example with 20 bytes buffered
                    // and a 12-byte frame consumed, bytes 12..19 move to 0..7 and the length
                    // becomes 8.
                    int j = tsUsbDev.iGiveUpNum;
                    while (j < tsUsbDev.s_uiRxProcessLen) {
                        tsUsbDev.s_ucRxProcessBuf[k++] = tsUsbDev.s_ucRxProcessBuf[j++];
                    }
                    tsUsbDev.s_uiRxProcessLen = k;
                }
            }

            // Set only when the loop ended through one of its breaks, which tells the caller the
            // pass did not reach every device.
            if (i < iSize) {
                return -1;
            }

            return 0;

        }

        /**
         * Extended-frame parser; the checks run cheapest first so a wrong header is rejected
         * before any length or checksum work, and only frames passing both checksum bytes reach
         * _hd_ts_scan_rcv_cmd_extend_manage.
         */
        private int _hd_ts_scan_rcv_cmd_extend_process(int iNode, byte[] pBuf, int ucLen) {

            byte ucCheckSum = (byte) 0x00;
            byte[] sCheckSum = {0x00, 0x00};
            int ucPackageLen;

            //找到包头
            if (pBuf[0] != (byte) 0xFF) {
                return 0;
            }

            //检查包长度
            if (ucLen < CTS_CMD_TYPE_E.CTS_CMD_EXT_MIN_LEN) {
                return -1;
            }

            //检查操作符
            if (pBuf[CTS_CMD_TYPE_E.CTS_CMD_EXT_OPCODE1_INDEX] != pBuf[CTS_CMD_TYPE_E.CTS_CMD_EXT_OPCODE2_INDEX]) {
                // The opcode must appear at both index 1 and index 4, which keeps a stray 0xFF
                // byte from being taken for a frame header.
                return 0;
            }

            //检查来源
            if (pBuf[CTS_CMD_TYPE_E.CTS_CMD_EXT_SOURCE_INDEX] != 0x00) {
                // Only source 0 is accepted; frames built by _hd_ts_scan_send_cmd carry source 4,
                // so the host's own format is never parsed as input.
                return 0;
            }

            //检查包长度和Buf长度
            ucPackageLen = (pBuf[CTS_CMD_TYPE_E.CTS_CMD_EXT_LEN2_H_INDEX] << 8) & 0xff00;
            // Big-endian length; for example bytes 0x01 0x0A give 266, and the whole frame is 266
            // + 2 = 268 bytes with the checksum.
            ucPackageLen |= (pBuf[CTS_CMD_TYPE_E.CTS_CMD_EXT_LEN2_L_INDEX] & 0xff);
            if (ucLen < (ucPackageLen + 2)) {
                return -1;
            }

            //检查校验和
            CheckSum(pBuf, ucPackageLen, sCheckSum);
            // The checksum covers the first ucPackageLen bytes; for example bytes summing to
            // 0x0123 negate to 0xFEDD, so the frame must end with 0xFE then 0xDD.
            ucCheckSum = sCheckSum[0];
            if ((ucCheckSum != pBuf[ucPackageLen])) {
                // A mismatch discards the full declared frame length rather than one byte,
                // trusting the length field even when the checksum fails.
                return (ucPackageLen + 2);
            }

            ucCheckSum = sCheckSum[1];
            if ((ucCheckSum != pBuf[ucPackageLen + 1])) {
                return (ucPackageLen + 2);
            }

            _hd_ts_scan_rcv_cmd_extend_manage(iNode, pBuf, ucPackageLen + 2);

            return (ucPackageLen + 2);
        }

        /**
         * Acts on a checked extended frame: copies the payload after the seven header bytes,
         * handles decode data and custom-data replies, then updates the reply-wait state.
         */
        private int _hd_ts_scan_rcv_cmd_extend_manage(int iNode, byte[] pBuf, int ucLen) {

            int len = 0;
            if ((pBuf == null) || (ucLen < CTS_CMD_TYPE_E.CTS_CMD_EXT_MIN_LEN)) {
                return -1;
            }

            UsbScanDevice tsUsbDev = GetUsbDevice(iNode);
            if (tsUsbDev == null)
                return -1;

            len = (pBuf[CTS_CMD_TYPE_E.CTS_CMD_EXT_LEN2_H_INDEX] << 8) & 0xff00;
            len |= (pBuf[CTS_CMD_TYPE_E.CTS_CMD_EXT_LEN2_L_INDEX] & 0xff);
            // Payload size is the declared length minus the seven header bytes; for example length
            // 20 gives 13 payload bytes taken from indexes 7..19.
            int cacheLen = len - CTS_CMD_TYPE_E.CTS_CMD_EXT_DATA_START_INDEX;
            byte[] cache = new byte[cacheLen];
            System.arraycopy(pBuf, CTS_CMD_TYPE_E.CTS_CMD_EXT_DATA_START_INDEX, cache, 0, cacheLen);
            switch (pBuf[CTS_CMD_TYPE_E.CTS_CMD_EXT_OPCODE1_INDEX]) {
                // Decode data is acknowledged before anything else, so the device gets its ACK
                // even when the payload is too short to deliver; the ACK is only queued and goes
                // out on the send thread.
                case CTS_CMD_TYPE_E.CMD_TYPE_DECODE_2D:
                case CTS_CMD_TYPE_E.CMD_TYPE_READER_AUTO:
                    _hd_ts_scan_send_cmd_ack(iNode);

                    // Subtracting 8 drops the header and the first payload byte, matching the send
                    // side, which places these opcodes' data at index 8; for example length 20
                    // delivers 12 bytes starting at cache[1].
                    len -= 8;
                    if (len < 0) {
                        break;
                    }
                    byte[] rcvbuf = new byte[len];
                    System.arraycopy(cache, 1, rcvbuf, 0, len);

                    if (s_fGetDataFun != null) {
                        s_fGetDataFun.ts_get_data_fun(iNode, s_pGetDataParam, rcvbuf, len);
                    }
                    break;

                // Reply to ts_scan_custom_data_read: the whole payload, clamped to the capacity of
                // s_ucRxCmdData, is stored for the waiting caller to copy out.
                case CTS_CMD_TYPE_E.CMD_TYPE_CUSTOM_DATA_SAVE:

                    cacheLen = Math.min(cacheLen, tsUsbDev.s_ucRxCmdData.length);
                    System.arraycopy(cache, 0, tsUsbDev.s_ucRxCmdData, 0, cacheLen);
                    tsUsbDev.s_uiRxCmdDataLen = cacheLen;
                    break;
            }

            // The data copies above happen before this state change, so a waiter that sees the
            // sentinel finds the payload length already set; frames with any other opcode leave
            // the pending wait untouched.
            if (pBuf[CTS_CMD_TYPE_E.CTS_CMD_EXT_OPCODE1_INDEX] == tsUsbDev.s_eWaitReplyCmd) {
                tsUsbDev.s_eWaitReplyCmd = CTS_CMD_TYPE_E.CTS_WAIT_CMD_NULL;
            } else if ((CTS_CMD_TYPE_E.CMD_TYPE_CMD_ACK == tsUsbDev.s_eWaitReplyCmd)
                    && (CTS_CMD_TYPE_E.CMD_TYPE_CMD_NAK == pBuf[CTS_CMD_TYPE_E.CTS_CMD_EXT_OPCODE1_INDEX])) {
                tsUsbDev.s_eWaitReplyCmd = CTS_CMD_TYPE_E.CMD_TYPE_CMD_NAK;
            }

            return 0;
        }

    }

    /**
     * Send loop: each pass sends at most one queued command per device in list order, then blocks
     * when every queue was empty, until _hd_ts_scan_send_cmd_list or exit calls sendresume.
     */
    class SendThread implements Runnable {
        Thread t;
        String name;
        boolean suspendFlag;

        SendThread(String name) {
            this.name = name;
            t = new Thread(this, this.name);
            // Starts suspended, so the first pass that finds nothing to send blocks instead of
            // spinning.
            suspendFlag = true;
            t.start();
        }

        public volatile boolean exit = false;

        public void run() {

            while (!exit) {

                try {

                    int i = 0;
                    int iCurrCnt = 0;
                    int iSize = myDeviceList.size();
                    for (i = 0; i < iSize; i++) {

                        // Set by the broadcast receiver before a rescan; taking it abandons the
                        // pass so no entry of the list being rebuilt is used.
                        if (HubSendFlag) {
                            HubSendFlag = false;
                            break;
                        }

                        final UsbScanDevice tsUsbDev;
                        synchronized (myDeviceList) {
                            if (i >= myDeviceList.size())
                                break;

                            tsUsbDev = myDeviceList.get(i);
                        }
                        if (tsUsbDev == null)
                            break;

                        // A device not ready makes the pass sleep 200 ms and stop; iCurrCnt then
                        // stays below iSize, so the thread loops again instead of blocking.
                        if (tsUsbDev.UsbStatus != 3) {

                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            break;
                        }

                        if (tsUsbDev.SendArray.size() > 0) {

                            // Only one command per device per pass, so several busy devices are
                            // served in turn rather than one draining its whole queue first.
                            final SEND_DATA_LIST_UNIT_T tsList = tsUsbDev.SendArray.poll();
                            if (tsList == null)
                                break;

                            // The result is dropped; a failed write shows up to the caller only as
                            // a timeout in its reply wait.
                            _hd_ts_scan_send_cmd(tsUsbDev.GetNode(), tsList.eType, (byte) tsList.ucState, tsList.pData, tsList.usDataLen);
                        } else {
                            iCurrCnt++;
                        }
                    }

                    // Blocks only when every device's queue was empty; with no devices at all,
                    // iSize and iCurrCnt are both 0, so the thread waits until a command is queued
                    // or exit is called.
                    if (iSize == iCurrCnt) {

                        synchronized (this) {

                            // Waiting in a loop on the flag guards against spurious wake-ups;
                            // sendresume clears the flag under the same monitor before notify.
                            while (suspendFlag) {
                                wait();
                            }
                        }
                    }

                } catch (InterruptedException e) {

                }

                // Re-arms the suspend flag after every pass, so the thread blocks again as soon as
                // a pass finds all queues empty.
                sendsuspend();
            }
        }

        /**
         * Sets the flag before waking the thread, so a thread parked in wait() sees exit on its
         * next loop check and ends.
         */
        public void exit() {
            exit = true;
            sendresume();
        }

        void sendsuspend() {
            suspendFlag = true;
        }

        /**
         * Synchronized because notify requires holding this object's monitor, the same one the
         * wait above uses.
         */
        synchronized void sendresume() {
            suspendFlag = false;
            notify();
        }
    }

    /**
     * Shared by the caller's thread, both worker threads and the broadcast receiver; additions,
     * clears and indexed reads in the threads happen under its lock, and because nodes are
     * numbered in add order, node n is at index n.
     */
    private ArrayList<UsbScanDevice> myDeviceList = new ArrayList<UsbScanDevice>();
    /**
     * HubBusyFlag is true only while the receiver rescans; _hd_ts_wait_reply fails early when it
     * sees it and the node now maps to another object. The send and receive flags are one-shot,
     * each cleared by the thread that reacts to it.
     */
    private boolean HubBusyFlag = false;
    private boolean HubSendFlag = false;
    private boolean HubRcvFlag = false;

    /**
     * Only stores the context and handler; no USB work happens until ts_scan_init, and the handler
     * receives every ScanMsg post.
     */
    public Scan(Context context, Handler handler) {

        this.myContext = context;
        this.myHandler = handler;
    }

    /**
     * Returned unchanged by ts_scan_get_version.
     */
    private final String SM_SCAN_VERSION = "1.4.7"; // 版本号

    private final boolean TSdebuf = false;
    private boolean ts_debuf = false;
    private final int SCAN_PRODUCT_TYPE = 0x00;
    /**
     * One queued command: opcode, header status byte (held as an int and cast back to a byte when
     * sent), a private copy of the payload and its length.
     */
    static class SEND_DATA_LIST_UNIT_T {
        byte eType;
        int ucState;
        byte[] pData;
        int usDataLen;
    }

    /**
     * The data callback and its parameter are read on the receive thread whenever decode data
     * arrives; the parameter is the clone made at registration.
     */
    private TsDataCallBack s_fGetDataFun = null;
    private byte[] s_pGetDataParam = null;
    /**
     * The state callback gets 1 from findPortDevice after a device is set up, and 0 for node 0 on
     * any detach broadcast, whichever device was unplugged.
     */
    private TsStateCallBack s_fStateFun = null;
    private byte[] s_pStateParam = null;
    /**
     * Guards ts_scan_init and ts_scan_deinit so each runs its work once per cycle; a second init
     * returns 0 without starting more threads.
     */
    private boolean s_uiInitFinish = false;

    //
    // 接口定义
    //
    public interface TsDataCallBack {
        /**
         * Runs on the receive thread; the ACK for the data has already been queued by then, but a
         * slow callback delays parsing of every later frame on all devices.
         */
        int ts_get_data_fun(int iNode, byte[] pParam, byte[] pData, int iLen);
    }

    /**
     * Called on whichever thread ran findPortDevice, which is the ts_scan_init caller or the
     * thread that delivers the USB broadcasts.
     */
    public interface TsStateCallBack {
        int ts_scan_state_fun(int iNode, byte[] pParam, byte ucState);
    }

    /*******************************
     * 名称： ts_scan_init
     * 描述： 产品初始化
     * 输入参数：
     *           无
     * 返回值：
     * 			=0：成功
     ******************************/
    public final int ts_scan_init() {

        if (s_uiInitFinish) {
            return 0;
        }
        s_uiInitFinish = true;

        // The threads must be running before the first scan, because _hd_ts_scan_dev_connect_init
        // queues commands and waits for their ACKs, which need both the sender and the receiver.
        rcvTd = new ReadThread("接收线程");
        sendTd = new SendThread("发送线程");

        // Registering for the permission broadcast before findPortDevice means a permission
        // requested during the first scan still triggers a rescan when the user answers.
        myPermissionIntent = PendingIntent.getBroadcast(myContext, 0, new Intent(ACTION_DEVICE_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_DEVICE_PERMISSION);

        myContext.registerReceiver(mUsbReceiver, filter);
        myUsbManager = (UsbManager) myContext.getSystemService(Context.USB_SERVICE);

        // Registers the same receiver a second time for attach and detach; each of these
        // broadcasts causes a full rescan.
        setFilter();
        // The first scan opens matching devices that already have permission and asks for
        // permission on the others.
        findPortDevice();

        return 0;
    }

    /*******************************
     * 名称： ts_scan_deinit
     * 描述： 产品关闭
     * 输入参数：
     *           无
     * 返回值：
     * 			=0：成功
     ******************************/
    public final int ts_scan_deinit() throws InterruptedException {
        int iRet = 0;
        int i;

        if (s_uiInitFinish) {
            s_uiInitFinish = false;

            // Each device first gets its packet-format parameter restored, waiting up to 500 ms
            // for an ACK, and only then is its connection closed; the threads are still running at
            // this point, which the command exchange needs.
            int iSize = myDeviceList.size();
            i = 0;
            while (i < iSize) {
                _hd_ts_scan_dev_connect_deinit(i);
                myDeviceList.get(i).DevConnect.close();
                i++;
            }

            // Node numbering restarts at 0 for any later ts_scan_init.
            baseNode = 0;
            myDeviceList.clear();


            // Only flags are set; the threads are not joined and each finishes its current pass
            // before its loop ends.
            rcvTd.exit();
            sendTd.exit();

            myContext.unregisterReceiver(mUsbReceiver);
        }

        return iRet;
    }

    /*******************************
     * 名称: ts_scan_get_version
     * 描述：获取库版本号
     * 输入参数：
     *            无
     * 返回值：
     * 			字符串（版本号）
     ******************************/
    public final String ts_scan_get_version() {
        return SM_SCAN_VERSION;
    }

    /*******************************
     * 名称： ts_scan_get_data_fun_register
     * 描述： 注册信息输入函数
     * 输入参数：
     *            	 s_fGetDataFun: 回调函数
     * * 		pParam: 回调函数的参数（一般为NULL）
     * 返回值：
     * 			<0：失败
     * 			=0：成功
     ******************************/
    public final int ts_scan_get_data_fun_register(byte[] pParam, TsDataCallBack s_fGetDataFun) {

        // A null callback is rejected, and the earlier registration, if any, stays in place.
        if (s_fGetDataFun == null) {
            return -1;
        }
        if (pParam == null) {
            this.s_pGetDataParam = null;
        } else {
            // Cloned, so changes the caller later makes to its array do not reach the callback.
            this.s_pGetDataParam = pParam.clone();
        }
        this.s_fGetDataFun = s_fGetDataFun;

        return 0;
    }

    /*******************************
     * 名称： ts_scan_state_fun_register
     * 描述： 注册状态输入函数
     * 输入参数：
     *            	 s_fStateFun: 回调函数
     * * 		pParam: 回调函数的参数（一般为NULL）
     * 返回值：
     * 			<0：失败
     * 			=0：成功
     ******************************/
    public final int ts_scan_state_fun_register(byte[] pParam, TsStateCallBack s_fStateFun) {

        if (s_fStateFun == null) {
            return -1;
        }
        if (pParam == null) {
            this.s_pStateParam = null;
        } else {
            this.s_pStateParam = pParam.clone();
        }
        this.s_fStateFun = s_fStateFun;

        return 0;
    }

    /*******************************
     * 名称： ts_scan_send
     * 描述： 直接发送数据，按64字节分包发送
     * 输入参数：
     *            	 iNode:节点标识,0、1、2、3、4......节点
     *            	 pData：数据指针，发送的数据
     *   		 usDataLen：欲发送数据的数量
     * 返回值：
     * 			<0：失败
     * 			>=0：成功
     ******************************/
    public final int ts_scan_send(int iNode, byte[] pData, int usDataLen) {

        // Raw path: bypasses the queue, framing and checksum, and writes the bytes in 56-byte
        // chunks on the calling thread; the return value is the last bulkTransfer result.
        return _ts_scan_comm_write(iNode, pData, usDataLen);
    }

    /*******************************
     * 名称： ts_scan_decode_start
     * 描述： 开始解码
     * 输入参数：
     *            	 iNode:节点标识
     * 返回值：
     * 			<0：失败
     * 			=0：成功
     ******************************/
    public final int ts_scan_decode_start(int iNode) throws InterruptedException {

        int iRet;
        // In sign mode the start command is sent only when the device's authorization flag is set,
        // otherwise -1 comes back with nothing sent; an unknown node reads as not in sign mode and
        // then fails when the command is queued.
        if (ts_scan_get_en_sign(iNode)) {
            //
            if (_hd_ts_scan_get_sign_auth_is_succ(iNode)) {
                //sign auth is succ
                iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xE4, (byte) 0, null, 0);
                if (-1 == iRet) {
                    return -1;
                }

                // Success means an ACK (0xD0) arrived within 500 ms; a NAK or a timeout gives -1.
                iRet = _hd_ts_wait_ack(iNode);
                return iRet;
            } else {
                // no auth
                return -1;
            }
        } else {
            // Outside sign mode the same start opcode 0xE4 is queued with no authorization check.
            iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xE4, (byte) 0, null, 0);
            if (-1 == iRet) {
                return -1;
            }

            iRet = _hd_ts_wait_ack(iNode);
            return iRet;
        }
    }

    /*******************************
     * 名称： ts_scan_decode_stop
     * 描述： 停止解码
     * 输入参数：
     *            	 iNode:节点标识
     * 返回值：
     * 			<0：失败
     * 			=0：成功
     ******************************/
    public final int ts_scan_decode_stop(int iNode) throws InterruptedException {

        int iRet;
        // Same authorization gate as ts_scan_decode_start, here for the stop opcode 0xE5.
        if (ts_scan_get_en_sign(iNode)) {//用户签名模式
            //
            if (_hd_ts_scan_get_sign_auth_is_succ(iNode)) {
                //sign auth is succ
                iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xE5, (byte) 0, null, 0);
                if (-1 == iRet) {
                    return -1;
                }

                // Waits for the ACK exactly as the start path does.
                iRet = _hd_ts_wait_ack(iNode);
                return iRet;
            } else {
                // no auth
                return -1;
            }
        } else {
            iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xE5, (byte) 0, null, 0);
            if (-1 == iRet) {
                return -1;
            }

            iRet = _hd_ts_wait_ack(iNode);
            return iRet;
        }
    }

    /*******************************
     * 名称： ts_scan_get_heartbeat_cnt
     * 描述： 获取心跳计数
     * 输入参数：
     *            	 iNode:节点标识 0、1、2、3、4......节点
     * 返回值：
     * 	心跳计数，设备不存在时为0
     ******************************/
    public final int ts_scan_get_heartbeat_cnt(int iNode) {

        // The count rises by one for each heartbeat that requires an ACK handled by the
        // short-frame parser, and is reset to 0 when a device is set up or torn down.
        UsbScanDevice tsUsbDev = GetUsbDevice(iNode);
        if (tsUsbDev == null) {
            return 0;
        }
        return tsUsbDev.s_ucHeartbeatCnt;
    }

    /*******************************
     * 名称： ts_scan_get_en_sign
     * 描述： 是否签名模式
     * 输入参数：
     *            	 iNode:节点标识 0、1、2、3、4......节点
     * 返回值：
     * 	true：签名模式
     * 	false：非签名模式或设备不存在
     ******************************/
    public final boolean ts_scan_get_en_sign(int iNode) {

        UsbScanDevice tsUsbDev = GetUsbDevice(iNode);
        if (tsUsbDev == null) {
            return false;
        }
        return tsUsbDev.s_uiEnSign;
    }

    /*******************************
     * 名称： ts_scan_set_en_sign
     * 描述： 设置签名模式
     * 输入参数：
     *            	 iNode:节点标识 0、1、2、3、4......节点
     * 返回值：
     * 	<0：失败
     * 	=0：成功
     ******************************/
    public final int ts_scan_set_en_sign(int iNode, boolean uiSign) {
        UsbScanDevice tsUsbDev = GetUsbDevice(iNode);
        if (tsUsbDev == null) {
            return -1;
        }
        // Besides gating decode start and stop, this flag decides whether
        // _hd_ts_scan_dev_connect_init asks for authorization, which only happens on the next
        // scan.
        tsUsbDev.s_uiEnSign = uiSign;
        return 0;
    }

    /*******************************
     * 名称： ts_scan_get_sign_auth_is_succ
     * 描述： 获取授权状态
     * 输入参数：
     *            	 iNode:节点标识 0、1、2、3、4......节点
     * 返回值：
     * 	true：授权成功
     * 	false：未授权或设备不存在
     ******************************/
    public final boolean ts_scan_get_sign_auth_is_succ(int iNode) {
        UsbScanDevice tsUsbDev = GetUsbDevice(iNode);
        if (tsUsbDev == null) {
            return false;
        }
        return tsUsbDev.s_uiSignIsSucc;
    }

    /*******************************
     * 名称： ts_scan_get_device_state
     * 描述： 请求USB HID 产品状态
     * 输入参数：
     *            	 iNode:节点标识 0、1、2、3、4......节点
     * 返回值：
     * 	<0：失败
     * 	=0：成功
     ******************************/
    public final int ts_scan_get_device_state(int iNode) throws InterruptedException {

        int iRet;
        // Sends 0xA3 and waits for 0xA4; the reply payload is stored in s_ucRxCmdData, but this
        // method passes no buffer, so it reports only 0 or -1.
        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xA3, (byte) 0, null, 0);
        if (-1 == iRet) {
            return -1;
        }

        iRet = _hd_ts_wait_reply(iNode, (byte) 0xA4, null, 0, 500);
        if (-1 == iRet) {
            return -1;
        }

        return 0;
    }

    /*******************************
     * 名称： ts_scan_sw
     * 描述： 使能/去使能产品，禁止后将禁止所有上报信息
     * 输入参数：
     *            	 iNode:节点标识 0、1、2、3、4......节点
   					 ucData：数据（禁止/使能）
     * 返回值：
     * 			<0：失败
     * 			=0：成功
     ******************************/
    public final int ts_scan_sw(int iNode, byte ucData) throws InterruptedException {

        int iRet = 0;
        // 0 sends the disable opcode 0xEA and any other value the enable opcode 0xE9; the queueing
        // result is not checked, so an unknown node fails in the ACK wait instead.
        if (ucData == 0) {
            _hd_ts_scan_send_cmd_list(iNode, (byte) 0XEA, (byte) 0, null, 0);

        } else {
            _hd_ts_scan_send_cmd_list(iNode, (byte) 0XE9, (byte) 0, null, 0);
        }
        iRet = _hd_ts_wait_ack(iNode);
        return iRet;

    }

    /*******************************
     * 名称： ts_scan_set_one_scan_time
     * 描述： 设置单次扫描时间
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            ucTime:时间
     *            ucSaveFlag:保存标志位
     * 返回值：
     * 			<0：失败
     * 			=0：成功
     ******************************/
    public final int ts_scan_set_one_scan_time(int iNode, int ucTime, byte ucSaveFlag) throws InterruptedException {

        byte[] ucBuf = new byte[64];
        int iLast = 0;
        int iRet = 0;

        // The time travels as one byte, so values must fit 5..255; anything else returns -1 before
        // anything is sent.
        if (ucTime < 5 || ucTime > 255) {
            return -1;
        }

        // A save flag of 0 puts 0x08 in the header status byte and any other value puts 0; every
        // parameter setter below uses the same mapping.
        if (ucSaveFlag == 0) {
            iLast = 0x08;
        }

        // Payload: a leading 0x00, parameter id 0x88 and the value; most other 0xC6 setters use
        // 0xFF as the leading byte.
        ucBuf[0] = 0x00;
        ucBuf[1] = (byte) 0x88;     //一次扫描时间
        ucBuf[2] = (byte) (ucTime & 0xFF);

        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xC6, (byte) iLast, ucBuf, 3);
        if (-1 == iRet) {
            return -1;
        }

        iRet = _hd_ts_wait_ack(iNode);
        return iRet;
    }

    /*******************************
     * 名称： ts_scan_get_one_scan_time
     * 描述： 获取单次扫描时间
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     * 返回值：
     * 			<0：失败
     * 			>=0：时间
     ******************************/
    public final int ts_scan_get_one_scan_time(int iNode) throws InterruptedException {

        int iRet = 0;
        byte[] ucBuf = new byte[64];
        byte[] ucParam = new byte[8];

        ucBuf[0] = (byte) 0x88;
        // Asks for parameter 0x88; _hd_ts_wait_get_param then checks that the reply repeats that
        // id and takes the byte after it, so a reply carrying 0x88 0x32 returns 50.
        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xC7, (byte) 0x00, ucBuf, 0x01);
        if (-1 == iRet) {
            return -1;
        }
        iRet = _hd_ts_wait_get_param(iNode, ucBuf, 1, ucParam);
        if (-1 == iRet) {
            return -1;
        }

        return (ucParam[0] & 0xFF);
    }

    /*******************************
     * 名称： ts_scan_get_product_id
     * 描述： 获取扫描平台ID
     * 输入参数：
     *            	 iNode:节点标识 0、1、2、3、4......节点
     *                           		 pData: ID指针
     *   				usDataLen：ID 的长度
     * * 					<0：失败
     * 					>=0：长度
     ******************************/
    public final int ts_scan_get_product_id(int iNode, byte[] pData, int usDataLen) {

        int iLen;
        // All the product-info getters share one pattern: they work only after
        // _hd_ts_get_product_all_info has parsed the info text during device setup, and otherwise
        // return -1.
        UsbScanDevice tsUsbDev = GetUsbDevice(iNode);
        if (tsUsbDev == null) {
            return -1;
        }

        if (!tsUsbDev.s_tProductInfo.isValid) {
            return -1;
        }

        // Copies the field up to its first zero byte but no more than usDataLen bytes, and adds no
        // terminator; for example a stored id of 3 characters with usDataLen 2 copies and returns
        // 2.
        iLen = strlen(tsUsbDev.s_tProductInfo.ucId);
        if (iLen <= usDataLen) {
            usDataLen = iLen;
        }

        System.arraycopy(tsUsbDev.s_tProductInfo.ucId, 0, pData, 0, usDataLen);

        return usDataLen;
    }

    /*******************************
     * 名称： ts_scan_get_hardware_version
     * 描述： 获取扫描平台硬件版本
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            pData:版本指针
     *            usDataLen:pData版本长度
     * * 返回值：
     *  <0：失败  >=0：长度
     ******************************/
    public final int ts_scan_get_hardware_version(int iNode, byte[] pData, int usDataLen) {
        int iLen;
        UsbScanDevice tsUsbDev = GetUsbDevice(iNode);
        if (tsUsbDev == null) {
            return -1;
        }

        if (!tsUsbDev.s_tProductInfo.isValid) {
            return -1;
        }

        // Same copy rule, applied to the value that followed the "Hardware version:" label.
        iLen = strlen(tsUsbDev.s_tProductInfo.ucHVer);
        if (iLen <= usDataLen) {
            usDataLen = iLen;
        }

        System.arraycopy(tsUsbDev.s_tProductInfo.ucHVer, 0, pData, 0, usDataLen);

        return usDataLen;
    }

    /*******************************
     * 名称： ts_scan_get_product_date
     * 描述： 获取扫描平台生产日期
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            pData: 日期指针
     *   	usDataLen：pData 的长度
     * * 返回值：
     * 	<0：失败 >=0：长度
     ******************************/
    public final int ts_scan_get_product_date(int iNode, byte[] pData, int usDataLen) {

        int iLen;
        UsbScanDevice tsUsbDev = GetUsbDevice(iNode);
        if (tsUsbDev == null) {
            return -1;
        }

        if (!tsUsbDev.s_tProductInfo.isValid) {
            return -1;
        }

        // Same copy rule, applied to the value that followed the "Product Date:" label.
        iLen = strlen(tsUsbDev.s_tProductInfo.ucDate);
        if (iLen <= usDataLen) {
            usDataLen = iLen;
        }

        System.arraycopy(tsUsbDev.s_tProductInfo.ucDate, 0, pData, 0, usDataLen);

        return usDataLen;
    }

    /*******************************
     * 名称： ts_scan_get_custom_name
     * 描述： 获取扫描平台客户名称
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            pData: 名称指针
     *            usDataLen：pData 的长度
     * * 返回值：
     * 	<0：失败
     * 	>=0：长度
     ******************************/
    public final int ts_scan_get_custom_name(int iNode, byte[] pData, int usDataLen) {
        int iLen;
        UsbScanDevice tsUsbDev = GetUsbDevice(iNode);
        if (tsUsbDev == null) {
            return -1;
        }

        if (!tsUsbDev.s_tProductInfo.isValid) {
            return -1;
        }

        // Same copy rule, applied to the value that followed the "Custom Name:" label.
        iLen = strlen(tsUsbDev.s_tProductInfo.ucCutName);
        if (iLen <= usDataLen) {
            usDataLen = iLen;
        }

        System.arraycopy(tsUsbDev.s_tProductInfo.ucCutName, 0, pData, 0, usDataLen);

        return usDataLen;
    }

    /*******************************
     * 名称： ts_scan_get_custom_id
     * 描述： 获取扫描平台客户ID
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            pData: ID指针
     *            usDataLen：pData 的长度
     * * 返回值：
     * 	<0：失败
     * 	>=0：长度
     ******************************/
    public final int ts_scan_get_custom_id(int iNode, byte[] pData, int usDataLen) {
        int iLen;
        UsbScanDevice tsUsbDev = GetUsbDevice(iNode);
        if (tsUsbDev == null) {
            return -1;
        }

        if (!tsUsbDev.s_tProductInfo.isValid) {
            return -1;
        }

        // Same copy rule, applied to the value that followed the "Custom ID:" label.
        iLen = strlen(tsUsbDev.s_tProductInfo.ucCutID);
        if (iLen <= usDataLen) {
            usDataLen = iLen;
        }

        System.arraycopy(tsUsbDev.s_tProductInfo.ucCutID, 0, pData, 0, usDataLen);

        return usDataLen;
    }

    /*******************************
     * 名称： ts_scan_get_custom_date
     * 描述： 获取客户定制产品修改日期
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            pData: 日期指针
     *            usDataLen：pData 的长度
     * * 返回值：
     * 	<0：失败
     * 	>=0：长度
     ******************************/
    public final int ts_scan_get_custom_date(int iNode, byte[] pData, int usDataLen) {
        int iLen;
        UsbScanDevice tsUsbDev = GetUsbDevice(iNode);
        if (tsUsbDev == null) {
            return -1;
        }

        if (!tsUsbDev.s_tProductInfo.isValid) {
            return -1;
        }

        // Same copy rule, applied to the value that followed the "Custom Date:" label.
        iLen = strlen(tsUsbDev.s_tProductInfo.ucCutDate);
        if (iLen <= usDataLen) {
            usDataLen = iLen;
        }

        System.arraycopy(tsUsbDev.s_tProductInfo.ucCutDate, 0, pData, 0, usDataLen);

        return usDataLen;
    }

    /*******************************
     * 名称： ts_scan_get_product_name
     * 描述： 获取扫描平台名称
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            pData: 名称指针
     *            usDataLen：pData 的长度
     * * 返回值：
     * 	<0：失败
     * 	>=0：长度
     ******************************/
    public final int ts_scan_get_product_name(int iNode, byte[] pData, int usDataLen) {
        int iLen;
        UsbScanDevice tsUsbDev = GetUsbDevice(iNode);
        if (tsUsbDev == null) {
            return -1;
        }

        if (!tsUsbDev.s_tProductInfo.isValid) {
            return -1;
        }

        // Same copy rule, applied to the value that followed the "Product Name:" label.
        iLen = strlen(tsUsbDev.s_tProductInfo.ucName);
        if (iLen <= usDataLen) {
            usDataLen = iLen;
        }

        System.arraycopy(tsUsbDev.s_tProductInfo.ucName, 0, pData, 0, usDataLen);

        return usDataLen;
    }

    /*******************************
     * 名称： ts_scan_get_firmware_version
     * 描述： 获取扫描平台固件版本号
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            pData: 版本指针
     *            usDataLen：pData 的长度
     * * 返回值：
     * 	<0：失败
     * 	>=0：长度
     ******************************/
    public final int ts_scan_get_firmware_version(int iNode, byte[] pData, int usDataLen) {
        int iLen;
        UsbScanDevice tsUsbDev = GetUsbDevice(iNode);
        if (tsUsbDev == null) {
            return -1;
        }

        if (!tsUsbDev.s_tProductInfo.isValid) {
            return -1;
        }

        // Same copy rule, applied to the value that followed the "Firmware version:" label.
        iLen = strlen(tsUsbDev.s_tProductInfo.ucFVer);
        if (iLen <= usDataLen) {
            usDataLen = iLen;
        }

        System.arraycopy(tsUsbDev.s_tProductInfo.ucFVer, 0, pData, 0, usDataLen);

        return usDataLen;
    }

    /*******************************
     * 名称： ts_scan_get_complex_sn
     * 描述： 获取扫描平台复合SN（产品名称+产品ID）
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            pData: SN指针
     *            usDataLen：pData 的长度
     * * 返回值：
     * 	-1：失败
     * 	-2：空间不足
     * 	>0：长度
     ******************************/
    public final int ts_scan_get_complex_sn(int iNode, byte[] pData, int usDataLen) {
        // Same four-byte placeholder the product-info parser writes for an empty value; it is used
        // both to spot empty fields and as the result when both fields are empty.
        byte[] ucNullString = new byte[]{0x4E, 0x55, 0x4C, 0x4C}; // NULL

        int iLen1, iLen2;
        int i = 0;
        UsbScanDevice tsUsbDev = GetUsbDevice(iNode);
        if (tsUsbDev == null) {
            return -1;
        }

        if (!tsUsbDev.s_tProductInfo.isValid) {
            return -1;
        }

        iLen1 = strlen(tsUsbDev.s_tProductInfo.ucName);
        iLen2 = strlen(tsUsbDev.s_tProductInfo.ucId);
        // A field whose first four bytes equal the placeholder counts as length 0, so only real
        // values are joined; for example name "AB" and id "123" give "AB123" and return 5.
        while ((i < 4) && (tsUsbDev.s_tProductInfo.ucName[i] == ucNullString[i])) {
            i++;
        }
        if (i >= 4) {
            iLen1 = 0;
        }

        i = 0;
        while ((i < 4) && (tsUsbDev.s_tProductInfo.ucId[i] == ucNullString[i])) {
            i++;
        }
        if (i >= 4) {
            iLen2 = 0;
        }

        // Returns -2 before anything is copied, so a buffer that is too small is left unchanged.
        if ((iLen1 + iLen2) > usDataLen) {
            return -2;
        }

        if (iLen1 > 0) {
            System.arraycopy(tsUsbDev.s_tProductInfo.ucName, 0, pData, 0, iLen1);
        }

        if (iLen2 > 0) {
            System.arraycopy(tsUsbDev.s_tProductInfo.ucId, 0, pData, iLen1, iLen2);
        }

        // With both fields empty the placeholder itself is returned, which needs 4 bytes of room;
        // otherwise the result is the joined length.
        if ((iLen1 == 0) && (iLen2 == 0)) {
            if (4 > usDataLen) {
                return -2;
            }
            System.arraycopy(ucNullString, 0, pData, 0, 4);
            iLen1 = 4;
        } else {
            iLen1 += iLen2;
        }

        return iLen1;
    }

    /*******************************
     *  * 名称： ts_scan_set_trigger_mode
     *  * 描述： 设置扫描模式
     *  * 输入参数：
     *   *            iNode:节点标识 0、1、2、3、4......节点
     *   *                   ucTriggerMode：触发模式 0：电平 1：脉冲 2：连续 3：智能 4：主机
     *   *                   ucSaveFlag：1保存
     *   * 返回值：
     *    * 	<0：失败
     *    * 	=0：成功
     *    * DB Trigger mode -> 100se trigger mode
     *    *            0：Level -> 00
     *    *            1：Pluse -> 10
     *    *            2：Continuous -> 100
     *    *            3：Auto -> 1001
     *    *            4：Host -> 1000
     ******************************/
    public final int ts_scan_set_trigger_mode(int iNode, byte ucTriggerMode, byte ucSaveFlag) throws InterruptedException {

        byte ucLast;
        byte[] ucBuf = new byte[64];
        int iRet;
        // Caller values 0..6 are valid, since 7 is DB_TRIGGER_M_MAX.
        if (ucTriggerMode >= 7) {
            return -1;
        }
        ucLast = 0;
        if (ucSaveFlag == 0) {
            ucLast = 0x08;
        }
        ucBuf[0] = (byte) 0xFF;
        ucBuf[1] = (byte) 0x8A;
        // Translated to the device's numbering before sending; for example caller mode 3 goes out
        // as 0x09.
        ucBuf[2] = _hd_ts_trigger_mode_db_to_se955(ucTriggerMode);

        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xC6, ucLast, ucBuf, 3);
        if (-1 == iRet) {
            return -1;
        }
        iRet = _hd_ts_wait_ack(iNode);
        return iRet;
    }

    /*******************************
     * 名称： ts_scan_get_trigger_mode
     * 描述： 获取产品扫描模式
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     * * 返回值：
     * 	<0：失败
     * 	>=0：触发模式
     * DB Trigger mode -> 100se trigger mode
     *            0：Level -> 00
     *            1：Pluse -> 10
     *            2：Continuous -> 100
     *            3：Auto -> 1001
     *            4：Host -> 1000
     ******************************/
    public final int ts_scan_get_trigger_mode(int iNode) throws InterruptedException {

        int iRet;
        byte[] ucBuf = new byte[64];
        byte[] ucParam = new byte[8];

        ucBuf[0] = (byte) 0x8A;
        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xC7, (byte) 0x00, ucBuf, 0x01);
        if (-1 == iRet) {
            return -1;
        }
        iRet = _hd_ts_wait_get_param(iNode, ucBuf, 1, ucParam);
        if (-1 == iRet) {
            return -1;
        }

        // Translated back to caller numbering; a device code with no entry in the converter comes
        // back as 0 (level).
        iRet = _hd_ts_trigger_mode_se955_to_db(ucParam[0]);

        return iRet;
    }

    /*******************************
     * 名称： ts_scan_set_comm_mode
     * 描述： 设置产品通信类型
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            ucCommType：通信模式（见 DB_COMM_MODE_E）
     *            ucSaveFlag：1保存
     * * 返回值：
     * 	<0：失败
     * 	=0：成功
     ******************************/
    public final int ts_scan_set_comm_mode(int iNode, byte ucCommType, byte ucSaveFlag) throws InterruptedException {

        int iRet;
        byte ucLast = 0;
        byte[] ucBuf = new byte[64];
        // Accepts the DB_COMM_MODE_E values 0..14; 0x0F equals DB_COMM_M_MAX.
        if (ucCommType >= 0x0F) {
            return -1;
        }

        ucLast = 0;
        if (ucSaveFlag == 0) {
            ucLast = 0x08;
        }

        // Payload: 0xFF, group 0xF2, sub-id 0x01 and the mode; the getter below sends the same
        // group and sub-id as its two-byte parameter id.
        ucBuf[0] = (byte) 0xFF;
        ucBuf[1] = (byte) 0xF2;  //接口
        ucBuf[2] = 0x01; //1字节
        ucBuf[3] = ucCommType;

        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xC6, ucLast, ucBuf, 4);
        if (-1 == iRet) {
            return -1;
        }

        iRet = _hd_ts_wait_ack(iNode);
        return iRet;
    }

    /*******************************
     * 名称： ts_scan_get_comm_mode
     * 描述： 获取扫描平台连接类型
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     * * 返回值：
     * 	<0：失败
     * 	>=0：通信模式
     ******************************/
    public final int ts_scan_get_comm_mode(int iNode) throws InterruptedException {

        int iRet = 0;
        byte[] ucBuf = new byte[64];
        byte[] ucParam = new byte[8];

        // The two-byte id 0xF2 0x01 must be repeated in the reply before the mode byte is
        // accepted.
        ucBuf[0] = (byte) 0xF2;
        ucBuf[1] = 0x01;
        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xC7, (byte) 0x00, ucBuf, 0x02);
        if (-1 == iRet) {
            return -1;
        }
        iRet = _hd_ts_wait_get_param(iNode, ucBuf, 2, ucParam);
        if (-1 == iRet) {
            return -1;
        }

        return (int) (ucParam[0] & 0xFF);
    }

    /*******************************
     * 名称： ts_scan_kbw_enable
     * 描述： 发送HID数据 key word 开关
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            ucEnable: 0 disable 1 enable
     * * 返回值：
     * 	<0：失败
     * 	=0：成功
     ******************************/
    public final int ts_scan_kbw_enable(int iNode, byte ucEnable) throws InterruptedException {

        int iRet;
        byte[] ucBuf = new byte[64];

        // 0 sends 0x02 and any other value 0x03 under opcode 0x54; no save flag is involved, so
        // the header status byte is 0.
        if (ucEnable == 0x00) {
            ucBuf[0] = 0x02;
        } else {
            ucBuf[0] = 0x03;
        }

        //发送数据
        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0x54, (byte) 0x00, ucBuf, 0x01);
        if (-1 == iRet) {
            return -1;
        }
        //等响应
        iRet = _hd_ts_wait_ack(iNode);
        return iRet;
    }

    /*******************************
     * 名称： ts_scan_custom_data_write
     * 描述： 写入custom 数据
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            ucBuf: 数据
     *            usLen: 数据长度，超过2048时只写入2048字节
     * * 返回值：
     * 	<0：失败
     * 	=0：成功
     ******************************/
    public final int ts_scan_custom_data_write(int iNode, final byte[] ucBuf, int usLen) throws InterruptedException {

        int iRet;
        int iRdLen = 0;
        // A null buffer is allowed only with length 0, which sends a 0x97 frame with no payload.
        if ((usLen != 0) && (ucBuf == null)) {
            return -1;
        }

        if (usLen > DB_CUSTOM_DATA_MAX_LEN) {
            iRdLen = DB_CUSTOM_DATA_MAX_LEN;
        } else {
            iRdLen = usLen;
        }

        // 0x97 is one of the extended-frame opcodes, so a payload of up to 2048 bytes fits the
        // 16-bit length field.
        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0x97, (byte) 0x00, ucBuf, iRdLen);
        if (-1 == iRet) {
            return -1;
        }

        iRet = _hd_ts_wait_ack(iNode);
        return iRet;
    }

    /*******************************
     * 名称： ts_scan_custom_data_read
     * 描述： 读取custom 数据
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     * * 返回值：
     * 	<0：失败
     * 	>=0：数据长度
     ******************************/
    public final int ts_scan_custom_data_read(int iNode, byte[] ucBuf, int usLen) throws InterruptedException {

        int iRet = 0;
        // Sends 0x98 and waits 300 ms for a 0x97 frame, whose payload the extended parser stores;
        // the result is the smaller of usLen and the bytes received, and with usLen 0 it is 0 as
        // soon as the reply arrives.
        if (ucBuf == null) {
            return -1;
        }

        //发送数据
        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0x98, (byte) 0x00, null, 0);
        if (-1 == iRet) {
            return -1;
        }
        //等响应
        iRet = _hd_ts_wait_reply(iNode, (byte) 0x97, ucBuf, usLen, 300);
        return iRet;
    }

    /*******************************
     * 名称： ts_scan_set_light_mode
     * 描述： 设置LED状态
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            ucLedMode: LED状态（见 DB_LED_STATE_E）
     *            ucSaveFlag: 1 保存
     * * 返回值：
     * 	<0：失败
     * 	=0：成功
     ******************************/
    public final int ts_scan_set_light_mode(int iNode, byte ucLedMode, byte ucSaveFlag) throws InterruptedException {

        int iRet;
        byte ucLast;
        byte[] ucBuf = new byte[64];

        ucLast = 0;
        // Save flag handled as in every other setter: 0 puts 0x08 in the status byte.
        if (ucSaveFlag == 0) {
            ucLast = 0x08;
        }

        // Same group 0xF2 as the communication mode, with sub-id 0x02 for the LED state; the value
        // is sent without a range check.
        ucBuf[0] = (byte) 0xFF;
        ucBuf[1] = (byte) 0xF2;  //接口
        ucBuf[2] = 0x02;
        ucBuf[3] = ucLedMode;

        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xC6, ucLast, ucBuf, 4);
        if (-1 == iRet) {
            return -1;
        }

        iRet = _hd_ts_wait_ack(iNode);
        return iRet;
    }

    /*******************************
     * 名称： ts_scan_get_light_mode
     * 描述： 获取LED状态
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     * * 返回值：
     * 	<0：失败
     * 	>=0：LED状态
     ******************************/
    public final int ts_scan_get_light_mode(int iNode) throws InterruptedException {

        int iRet = 0;
        byte[] ucBuf = new byte[64];
        byte[] ucParam = new byte[8];

        // The getter repeats group 0xF2 and sub-id 0x02 and reads the byte that follows in the
        // reply.
        ucBuf[0] = (byte) 0xF2;
        ucBuf[1] = 0x02;
        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xC7, (byte) 0x00, ucBuf, 0x02);
        if (-1 == iRet) {
            return -1;
        }
        iRet = _hd_ts_wait_get_param(iNode, ucBuf, 2, ucParam);
        if (-1 == iRet) {
            return -1;
        }

        return (int) (ucParam[0] & 0xFF);
    }

    /*******************************
     * 名称： ts_scan_beep_play
     * 描述： 播放beep  若将beep设置为不可使用，则该函数将会失效
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            ucBook: 0 响 1 不响
     * * 返回值：
     * 	<0：失败
     * 	=0：成功
     ******************************/
    public final int ts_scan_beep_play(int iNode, byte ucBook) throws InterruptedException {

        int iRet;
        byte[] ucBuf = new byte[64];

        // Inverted mapping: 0 sends payload 1 and any other value sends 0.
        if (ucBook == 0x00) {
            ucBuf[0] = 0x01;
        } else {
            ucBuf[0] = 0x00;
        }

        //发送数据
        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xE6, (byte) 0x00, ucBuf, 0x01);
        if (-1 == iRet) {
            return -1;
        }
        //等响应
        iRet = _hd_ts_wait_ack(iNode);
        return iRet;
    }

    /*******************************
     * 名称： ts_scan_play_voice
     * 描述： 播放语音
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            pData: 语音数据
     *            usLen: 语音数据长度
     * * 返回值：
     * 	<0：失败
     * 	=0：成功
     ******************************/
    public final int ts_scan_play_voice(int iNode, byte[] pData, int usLen) throws InterruptedException {

        int iRet;

        // Voice data goes out as an extended frame under 0x80, so longer payloads fit; the ACK
        // wait is 5000 ms instead of the usual 500 ms.
        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0x80, (byte) 0x00, pData, usLen);
        if (-1 == iRet) {
            return -1;
        }
        //等响应
        iRet = _hd_ts_wait_reply(iNode, (byte) 0xD0, null, 0, 5000);
        return iRet;
    }

    /*******************************
     * 名称： ts_scan_set_Prefix
     * 描述： 设置前缀字符，需16进制格式。
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            pData: 需要配置的前缀字符串  ,需16进制格式。
     *            usLen: 配置的字符串长度
     *            ucSaveFlag:保存标志位
     * * 返回值：
     * 	<0：失败
     * 	=0：成功
     ******************************/
    public final int ts_scan_set_Prefix(int iNode, byte[] pData, int usLen, byte ucSaveFlag) throws InterruptedException {

        int iRet;
        byte ucLast = 0;
        byte[] ucBuf = new byte[128];

        // The prefix must be 1..10 bytes; 0xA1 is not an extended-frame opcode, so the request
        // travels as a short frame.
        if ((pData == null) || (usLen <= 0) || (usLen > 10)) {
            return -1;
        }

        ucLast = 0;
        if (ucSaveFlag == 0) {
            ucLast = 0x08;
        }

        // Payload: 0x00, group 0xF8, id 0x14, then the prefix bytes, so the frame carries usLen +
        // 3 data bytes.
        ucBuf[0] = 0x00;
        ucBuf[1] = (byte) 0xF8;    //前缀
        ucBuf[2] = 0x14;

        //前缀
        System.arraycopy(pData, 0, ucBuf, 3, usLen);

        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xA1, ucLast, ucBuf, (usLen + 3));

        if (-1 == iRet) {
            return -1;
        }

        iRet = _hd_ts_wait_ack(iNode);
        return iRet;
    }

    /*******************************
     * 名称： ts_scan_get_Prefix
     * 描述： 获取前缀字符串
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            pData: 要保存的前缀字符串
     *            usLen: 保存前缀字符串的空间大小
     * * 返回值：
     * 	<0：失败
     * 	>0：成功(返回实际数据 len)
     ******************************/
    public final int ts_scan_get_Prefix(int iNode, byte[] pData, int usLen) throws InterruptedException {

        int iRet;
        byte[] ucBuf = new byte[64];

        if ((pData == null) || (usLen <= 0)) {
            return -1;
        }

        ucBuf[0] = (byte) 0xf8;
        ucBuf[1] = 0x14;
        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xA0, (byte) 0x00, ucBuf, 0x02);
        if (-1 == iRet) {
            return -1;
        }
        // Sent as 0xA0 with the id 0xF8 0x14; the 0xC6 reply data has its first two bytes skipped,
        // so at least three bytes are needed to return anything.
        iRet = _hd_ts_wait_reply(iNode, (byte) 0xC6, ucBuf, ucBuf.length, 500);
        if (iRet <= 2) {
            return -1;
        }

        // For example a reply of 5 data bytes and usLen 10 returns 3 prefix bytes.
        usLen = Math.min(usLen, iRet - 2);
        System.arraycopy(ucBuf, 2, pData, 0, usLen);

        return usLen;
    }

    /*******************************
     * 名称： ts_scan_set_Suffix
     * 描述： 设置后缀字符，需16进制格式。
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            pData: 需要配置的后缀字符串  ,需16进制格式。
     *            usLen: 配置的字符串长度
     * 			 ucSaveFlag:保存标志位
     * * 返回值：
     * 	<0：失败
     * 	=0：成功
     ******************************/
    public final int ts_scan_set_Suffix(int iNode, byte[] pData, int usLen, byte ucSaveFlag) throws InterruptedException {

        int iRet;
        byte ucLast = 0;
        byte[] ucBuf = new byte[128];

        // Same length rule and layout as the prefix setter, with id 0x15.
        if ((usLen <= 0) || (usLen > 10)) {
            return -1;
        }

        ucLast = 0;
        if (ucSaveFlag == 0) {
            ucLast = 0x08;
        }

        // Payload: 0x00, group 0xF8, id 0x15, then the suffix bytes.
        ucBuf[0] = 0x00;
        ucBuf[1] = (byte) 0xF8;
        ucBuf[2] = 0x15;

        //后缀
        System.arraycopy(pData, 0, ucBuf, 3, usLen);

        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xA1, ucLast, ucBuf, (usLen + 3));
        if (-1 == iRet) {
            return -1;
        }

        iRet = _hd_ts_wait_ack(iNode);
        return iRet;
    }

    /*******************************
     * 名称： ts_scan_get_Suffix
     * 描述： 获取后缀字符串
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            pData: 要保存的后缀字符串
     *            usLen: 保存后缀字符串的空间大小
     * * 返回值：
     * 	<0：失败
     * 	>0：成功(返回实际数据 len)
     ******************************/
    public final int ts_scan_get_Suffix(int iNode, byte[] pData, int usLen) throws InterruptedException {

        int iRet = 0;
        byte[] ucBuf = new byte[64];

        if ((pData == null) || (usLen <= 0)) {
            return -1;
        }

        //发送数据
        ucBuf[0] = (byte) 0xf8;
        ucBuf[1] = 0x15;
        // Read back exactly as the prefix, with id 0x15.
        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xA0, (byte) 0x00, ucBuf, 0x02);
        if (-1 == iRet) {
            return -1;
        }
        //等响应
        iRet = _hd_ts_wait_reply(iNode, (byte) 0xC6, ucBuf, ucBuf.length, 500);
        // Two leading reply bytes are skipped here as well, so a reply of two bytes or fewer gives
        // -1.
        if (iRet <= 2) {
            return -1;
        }

        usLen = Math.min(usLen, iRet - 2);
        System.arraycopy(ucBuf, 2, pData, 0, usLen);

        return usLen;
    }

    /*******************************
     * 名称： ts_scan_set_aztec
     * 描述： 开启/关闭 Aztec码
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            ucEnable:0 禁止  >0 使能
     *            ucSaveFlag:保存标志位
     * * 返回值：
     * 	<0：失败
     * 	=0：成功
     ******************************/
    public final int ts_scan_set_aztec(int iNode, byte ucEnable, byte ucSaveFlag) throws InterruptedException {

        int iRet;
        byte ucLast = 0;
        byte[] ucBuf = new byte[64];

        ucLast = 0;
        if (ucSaveFlag == 0) {
            ucLast = 0x08;
        }

        // Barcode parameters use group 0xF0; Aztec is sub-id 0x28.
        ucBuf[0] = (byte) 0xFF;
        ucBuf[1] = (byte) 0xF0;  //条码参数
        ucBuf[2] = 0x28;
        // Any positive value sends 1; 0 and byte values 0x80..0xFF, which are negative in Java,
        // send 0.
        if (ucEnable > 0) {
            ucBuf[3] = 1;
        } else {
            ucBuf[3] = 0;
        }

        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xC6, ucLast, ucBuf, 4);
        if (-1 == iRet) {
            return -1;
        }

        iRet = _hd_ts_wait_ack(iNode);
        return iRet;
    }

    /*******************************
     * 名称： ts_scan_get_aztec
     * 描述： 获取 Aztec码状态
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     * * 返回值：
     * 	<0：失败
     * 	>=0：状态
     ******************************/
    public final int ts_scan_get_aztec(int iNode) throws InterruptedException {
        int iRet = 0;
        byte[] ucBuf = new byte[64];
        byte[] ucParam = new byte[8];

        ucBuf[0] = (byte) 0xF0;
        ucBuf[1] = 0x28;
        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xC7, (byte) 0x00, ucBuf, 0x02);
        if (-1 == iRet) {
            return -1;
        }
        iRet = _hd_ts_wait_get_param(iNode, ucBuf, 2, ucParam);
        if (-1 == iRet) {
            return -1;
        }

        return (int) (ucParam[0] & 0xFF);
    }

    /*******************************
     * 名称： ts_scan_set_rss
     * 描述： 开启/关闭RSS码
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            ucEnable:0 禁止  >0 使能
     *            ucSaveFlag:保存标志位
     * * 返回值：
     * 	<0：失败
     * 	=0：成功
     ******************************/
    public final int ts_scan_set_rss(int iNode, byte ucEnable, byte ucSaveFlag) throws InterruptedException {

        int iRet;
        byte ucLast = 0;
        byte[] ucBuf = new byte[64];

        ucLast = 0;
        if (ucSaveFlag == 0) {
            ucLast = 0x08;
        }

        ucBuf[0] = (byte) 0xFF;
        ucBuf[1] = (byte) 0xF0;  //条码参数
        // RSS uses group 0xF0 with sub-id 0x52 and the same 0/1 normalisation as Aztec.
        ucBuf[2] = 0x52;
        if (ucEnable > 0) {
            ucBuf[3] = 1;
        } else {
            ucBuf[3] = 0;
        }

        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xC6, ucLast, ucBuf, 4);
        if (-1 == iRet) {
            return -1;
        }

        iRet = _hd_ts_wait_ack(iNode);
        return iRet;
    }

    /*******************************
     * 名称： ts_scan_get_rss
     * 描述： 获取 RSS 码状态
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     * * 返回值：
     * 	<0：失败
     * 	>=0：状态
     ******************************/
    public final int ts_scan_get_rss(int iNode) throws InterruptedException {
        int iRet = 0;
        byte[] ucBuf = new byte[64];
        byte[] ucParam = new byte[8];

        ucBuf[0] = (byte) 0xF0;
        ucBuf[1] = 0x52;
        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xC7, (byte) 0x00, ucBuf, 0x02);
        if (-1 == iRet) {
            return -1;
        }
        iRet = _hd_ts_wait_get_param(iNode, ucBuf, 2, ucParam);
        if (-1 == iRet) {
            return -1;
        }

        return (int) (ucParam[0] & 0xFF);
    }

    /*******************************
     * 名称： ts_scan_set_packet_format
     * 描述： 设置包头格式
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            ucPacketFormat:包格式
     *            ucSaveFlag:保存标志位
     * * 返回值：
     * 	<0：失败
     * 	=0：成功
     ******************************/
    public final int ts_scan_set_packet_format(int iNode, byte ucPacketFormat, byte ucSaveFlag) throws InterruptedException {

        int iRet = 0;
        byte ucLast = 0;
        byte[] ucBuf = new byte[64];

        ucLast = 0;
        if (ucSaveFlag == 0) {
            ucLast = 0x08;
        }

        // Single-byte id 0xEE; device setup sets this parameter to 1 and ts_scan_deinit sets it
        // back to 0, so a value set here is replaced on the next setup.
        ucBuf[0] = (byte) 0xFF;
        ucBuf[1] = (byte) 0xEE;  //包格式
        ucBuf[2] = ucPacketFormat;        //参数

        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xC6, ucLast, ucBuf, 3);
        if (-1 == iRet) {
            return -1;
        }

        iRet = _hd_ts_wait_ack(iNode);
        return iRet;
    }

    /*******************************
     * 名称： ts_scan_get_packet_format
     * 描述： 获取包头格式
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     * * 返回值：
     * 	<0：失败
     * 	>=0：包格式
     ******************************/
    public final int ts_scan_get_packet_format(int iNode) throws InterruptedException {

        int iRet = 0;
        byte[] ucBuf = new byte[256];
        byte[] ucParam = new byte[8];

        // One-byte id 0xEE, so the reply is matched on one byte and the format is the second byte
        // of the stored reply.
        ucBuf[0] = (byte) 0xEE;
        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xC7, (byte) 0x00, ucBuf, 0x01);
        if (-1 == iRet) {
            return -1;
        }
        iRet = _hd_ts_wait_get_param(iNode, ucBuf, 1, ucParam);
        if (-1 == iRet) {
            return -1;
        }

        return (int) (ucParam[0] & 0xFF);
    }

    /*******************************
     * 名称： ts_scan_set_nfc_work_mode
     * 描述： 设置NFC工作模式
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            ucMode:NFC工作模式
     *            ucSaveFlag:保存标志位
     *   返回值：
     *    		<0：失败
     *        	=0：成功
     ******************************/
    public final int ts_scan_set_nfc_work_mode(int iNode, byte ucMode, byte ucSaveFlag) throws InterruptedException {

        int iRet = 0;
        byte ucLast = 0;
        byte[] ucBuf = new byte[64];

        ucLast = 0;
        if (ucSaveFlag == 0) {
            ucLast = 0x08;
        }

        // NFC parameters use group 0xF6: 0x28 work mode, 0x31 data format, 0x22 block number, 0x23
        // key type and 0x53 write control; the NFC id format instead uses group 0xF2 with sub-id
        // 0xDD.
        ucBuf[0] = (byte) 0xFF;
        ucBuf[1] = (byte) 0xF6;
        ucBuf[2] = 0x28;         //参数
        ucBuf[3] = ucMode;

        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xC6, ucLast, ucBuf, 4);
        if (-1 == iRet) {
            return -1;
        }

        iRet = _hd_ts_wait_ack(iNode);
        return iRet;
    }

    /*******************************
     * 名称： ts_scan_get_nfc_work_mode
     * 描述： 获取NFC工作模式
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     * * 返回值：
     * 	<0：失败
     * 	>=0：工作模式
     ******************************/
    public final int ts_scan_get_nfc_work_mode(int iNode) throws InterruptedException {
        int iRet = 0;
        byte[] ucBuf = new byte[64];
        byte[] ucParam = new byte[8];

        ucBuf[0] = (byte) 0xF6;
        ucBuf[1] = 0x28;
        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xC7, (byte) 0x00, ucBuf, 0x02);
        if (-1 == iRet) {
            return -1;
        }
        iRet = _hd_ts_wait_get_param(iNode, ucBuf, 2, ucParam);
        if (-1 == iRet) {
            return -1;
        }

        return (int) (ucParam[0] & 0xFF);
    }

    /*******************************
     * 名称： ts_scan_set_nfc_id_format
     * 描述： 设置NFC ID格式
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            ucFormat:NFC ID格式
     *            ucSaveFlag:保存标志位
     * 返回值：
     * 			<0：失败
     * 			=0：成功
     ******************************/
    public final int ts_scan_set_nfc_id_format(int iNode, byte ucFormat, byte ucSaveFlag) throws InterruptedException {

        int iRet = 0;
        byte ucLast = 0;
        byte[] ucBuf = new byte[64];

        ucLast = 0;
        if (ucSaveFlag == 0) {
            ucLast = 0x08;
        }

        // Group 0xF2 with sub-id 0xDD, the same group as communication mode and LED state.
        ucBuf[0] = (byte) 0xFF;
        ucBuf[1] = (byte) 0xF2;  // 接口配置
        ucBuf[2] = (byte) 0xDD;  // NFC ID 格式
        ucBuf[3] = ucFormat;

        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xC6, ucLast, ucBuf, 4);
        if (-1 == iRet) {
            return -1;
        }

        iRet = _hd_ts_wait_ack(iNode);
        return iRet;
    }

    /*******************************
     * 名称： ts_scan_get_nfc_id_format
     * 描述： 获取NFC ID格式
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     * 返回值：
     * 			<0：失败
     * 			>=0：ID格式
     ******************************/
    public final int ts_scan_get_nfc_id_format(int iNode) throws InterruptedException {

        int iRet = 0;
        byte[] ucBuf = new byte[64];
        byte[] ucParam = new byte[8];

        //赋值
        ucBuf[0] = (byte) 0xF2;
        ucBuf[1] = (byte) 0xDD;
        //发送数据
        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xC7, (byte) 0x00, ucBuf, 0x02);
        if (-1 == iRet) {
            return -1;
        }
        //等响应
        iRet = _hd_ts_wait_get_param(iNode, ucBuf, 2, ucParam);
        if (-1 == iRet) {
            return -1;
        }

        return (int) (ucParam[0] & 0xFF);
    }

    /*******************************
     * 名称： ts_scan_set_nfc_data_format
     * 描述： 设置NFC数据以何种形式输出
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            ucFormat:NFC数据
     *            ucSaveFlag:保存标志位
     * 返回值：
     *     		<0：失败
     *         	=0：成功
     ******************************/
    public final int ts_scan_set_nfc_data_format(int iNode, byte ucFormat, byte ucSaveFlag) throws InterruptedException {

        int iRet = 0;
        byte ucLast = 0;
        byte[] ucBuf = new byte[64];

        ucLast = 0;
        if (ucSaveFlag == 0) {
            ucLast = 0x08;
        }

        ucBuf[0] = (byte) 0xFF;
        ucBuf[1] = (byte) 0xF6;
        // Sub-id 0x31 of group 0xF6; the format byte is forwarded unchecked.
        ucBuf[2] = (byte) 0x31;  //参数配置
        ucBuf[3] = ucFormat;

        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xC6, ucLast, ucBuf, 4);
        if (-1 == iRet) {
            return -1;
        }

        iRet = _hd_ts_wait_ack(iNode);
        return iRet;
    }

    /*******************************
     * 名称： ts_scan_get_nfc_data_format
     * 描述： 获取NFC数据以何种形式输出
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     * 返回值：
     * 			<0：失败
     * 			>=0：数据格式
     ******************************/
    public final int ts_scan_get_nfc_data_format(int iNode) throws InterruptedException {
        int iRet = 0;
        byte[] ucBuf = new byte[64];
        byte[] ucParam = new byte[8];

        ucBuf[0] = (byte) 0xF6;
        ucBuf[1] = 0x31;
        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xC7, (byte) 0x00, ucBuf, 0x02);
        if (-1 == iRet) {
            return -1;
        }
        iRet = _hd_ts_wait_get_param(iNode, ucBuf, 2, ucParam);
        if (-1 == iRet) {
            return -1;
        }

        return (int) (ucParam[0] & 0xFF);
    }

    /*******************************
     * 名称： ts_scan_set_nfc_block_num
     * 描述： 设置NFC卡的数据块
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            ucBlockNum:块数
     *            ucSaveFlag:保存标志位
     * *  返回值：
     * 	<0：失败
     * 	=0：成功
     ******************************/
    public final int ts_scan_set_nfc_block_num(int iNode, byte ucBlockNum, byte ucSaveFlag) throws InterruptedException {

        int iRet = 0;
        byte ucLast = 0;
        byte[] ucBuf = new byte[64];

        ucLast = 0;
        if (ucSaveFlag == 0) {
            ucLast = 0x08;
        }

        ucBuf[0] = (byte) 0xFF;
        ucBuf[1] = (byte) 0xF6;
        // Sub-id 0x22 of group 0xF6; the block number is forwarded unchecked.
        ucBuf[2] = (byte) 0x22;  // 块数
        ucBuf[3] = ucBlockNum;

        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xC6, ucLast, ucBuf, 4);
        if (-1 == iRet) {
            return -1;
        }

        iRet = _hd_ts_wait_ack(iNode);
        return iRet;
    }

    /*******************************
     * 名称： ts_scan_get_nfc_block_num
     * 描述： 获取NFC卡的数据块
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     * * 返回值：
     * 	<0：失败
     * 	>=0：块数
     ******************************/
    public final int ts_scan_get_nfc_block_num(int iNode) throws InterruptedException {
        int iRet = 0;
        byte[] ucBuf = new byte[64];
        byte[] ucParam = new byte[8];

        int iLen = 0;
        ucBuf[0] = (byte) 0xF6;
        ucBuf[1] = (byte) 0x22;
        iLen = 2;
        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xC7, (byte) 0x00, ucBuf, iLen);
        if (-1 == iRet) {
            return -1;
        }
        iRet = _hd_ts_wait_get_param(iNode, ucBuf, iLen, ucParam);
        if (-1 == iRet) {
            return -1;
        }

        return (int) (ucParam[0] & 0xFF);
    }

    /*******************************
     * 名称： ts_scan_set_nfc_key_type
     * 描述： 设置NFC秘钥类型
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            ucType:秘钥类型
     *            ucSaveFlag:保存标志位
     * 返回值：
     * 			<0：失败
     * 			=0：成功
     ******************************/
    public final int ts_scan_set_nfc_key_type(int iNode, byte ucType, byte ucSaveFlag) throws InterruptedException {
        int iRet = 0;
        byte ucLast = 0;
        byte[] ucBuf = new byte[64];

        ucLast = 0;
        if (ucSaveFlag == 0) {
            ucLast = 0x08;
        }

        ucBuf[0] = (byte) 0xFF;
        ucBuf[1] = (byte) 0xF6;
        // Sub-id 0x23 of group 0xF6; the key type is forwarded unchecked.
        ucBuf[2] = (byte) 0x23;         // 秘钥
        ucBuf[3] = ucType;

        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xC6, ucLast, ucBuf, 4);
        if (-1 == iRet) {
            return -1;
        }

        iRet = _hd_ts_wait_ack(iNode);
        return iRet;
    }

    /*******************************
     * 名称： ts_scan_get_nfc_key_type
     * 描述： 获取NFC秘钥类型
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     * * 返回值：
     * 	<0：失败
     * 	>=0：秘钥类型
     ******************************/
    public final int ts_scan_get_nfc_key_type(int iNode) throws InterruptedException {
        int iRet = 0;
        byte[] ucBuf = new byte[64];
        byte[] ucParam = new byte[8];
        int iLen = 0;

        //赋值
        ucBuf[0] = (byte) 0xF6;
        ucBuf[1] = (byte) 0x23;
        iLen = 2;

        //发送数据
        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xC7, (byte) 0x00, ucBuf, iLen);
        if (-1 == iRet) {
            return -1;
        }
        //等响应
        iRet = _hd_ts_wait_get_param(iNode, ucBuf, iLen, ucParam);
        if (-1 == iRet) {
            return -1;
        }

        return (int) (ucParam[0] & 0xFF);
    }

    /*******************************
     * 名称： ts_scan_set_nfc_key_a
     * 描述： 设置NFC的KEY A
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            pKeya:KEY A
     *            iKeyALen:KEY A 长度
     *            ucSaveFlag:保存标志位
     * 返回值：
     * 			<0：失败
     * 			=0：成功
     ******************************/
    public final int ts_scan_set_nfc_key_a(int iNode, final byte[] pKeya, int iKeyALen, byte ucSaveFlag) throws InterruptedException {

        int iRet = 0;
        byte ucLast = 0;
        byte[] ucBuf = new byte[128];

        // Exactly 6 key bytes are required.
        if ((pKeya == null) || (iKeyALen != DB_NFC_KEY_LEN))    //只支持6字节
        {
            return -1;
        }

        ucLast = 0;
        if (ucSaveFlag == 0) {
            ucLast = 0x08;
        }

        // Payload: 0xFF, group 0xF8, id 0x01, then the key, 9 bytes in all, sent as a short 0xA1
        // frame.
        ucBuf[0] = (byte) 0xFF;
        ucBuf[1] = (byte) 0xF8;    //自定义

        ucBuf[2] = 0x01;

        //KeyA
        System.arraycopy(pKeya, 0, ucBuf, 3, iKeyALen);

        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xA1, ucLast, ucBuf, (iKeyALen + 3));
        if (-1 == iRet) {
            return -1;
        }

        iRet = _hd_ts_wait_ack(iNode);
        return iRet;
    }

    /*******************************
     * 名称： ts_scan_get_nfc_key_a
     * 描述： 获取NFC的KEY A
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            pKeya: 要保存的KEY A
     *            iKeyALen: 保存KEY A的空间大小
     * 返回值：
     * 			<0：失败
     * 			>0：实际数据长度
     ******************************/
    public final int ts_scan_get_nfc_key_a(int iNode, byte[] pKeya, int iKeyALen) throws InterruptedException {
        int iRet = 0;
        byte[] ucBuf = new byte[64];

        if ((pKeya == null) || (iKeyALen <= 0)) {
            return -1;
        }

        // Read back with 0xA0 and id 0xF8 0x01; as with the prefix, the first two reply bytes are
        // skipped.
        ucBuf[0] = (byte) 0xF8;
        ucBuf[1] = 0x01;
        //发送数据
        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xA0, (byte) 0x00, ucBuf, 0x02);
        if (-1 == iRet) {
            return -1;
        }
        //等响应
        iRet = _hd_ts_wait_reply(iNode, (byte) 0xC6, ucBuf, ucBuf.length, 500);
        if (iRet <= 2) {
            return -1;
        }

        // The key is copied only up to the caller's stated capacity; for example 8 reply bytes and
        // capacity 6 return 6.
        iKeyALen = Math.min(iKeyALen, iRet - 2);
        System.arraycopy(ucBuf, 2, pKeya, 0, iKeyALen);

        return iKeyALen;
    }

    /*******************************
     * 名称： ts_scan_set_nfc_key_b
     * 描述： 设置NFC的KEY B
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            pKeyB: KEY B
     *            iKeyALen: KEY B 长度
     *            ucSaveFlag: 保存标志位
     * 返回值：
     * 			<0：失败
     * 			=0：成功
     ******************************/
    public final int ts_scan_set_nfc_key_b(int iNode, final byte[] pKeyB, int iKeyALen, byte ucSaveFlag) throws InterruptedException {

        int iRet = 0;
        byte ucLast = 0;
        byte[] ucBuf = new byte[128];

        if ((pKeyB == null) || (iKeyALen != DB_NFC_KEY_LEN))    //只支持6字节
        {
            return -1;
        }

        ucLast = 0;
        if (ucSaveFlag == 0) {
            ucLast = 0x08;
        }

        ucBuf[0] = (byte) 0xFF;
        ucBuf[1] = (byte) 0xF8;    //自定义

        // Key B uses id 0x02 with the same 6-byte rule and layout as key A.
        ucBuf[2] = 0x02;

        System.arraycopy(pKeyB, 0, ucBuf, 3, iKeyALen);

        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xA1, ucLast, ucBuf, (iKeyALen + 3));
        if (-1 == iRet) {
            return -1;
        }

        iRet = _hd_ts_wait_ack(iNode);
        return iRet;
    }

    /*******************************
     * 名称： ts_scan_get_nfc_key_b
     * 描述： 获取NFC的KEY B
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *            pKeyB: 要保存的KEY B
     *            iKeyALen: 保存KEY B的空间大小
     * 返回值：
     * 			<0：失败
     * 			>0：实际数据长度
     ******************************/
    public final int ts_scan_get_nfc_key_b(int iNode, byte[] pKeyB, int iKeyALen) throws InterruptedException {
        int iRet = 0;
        byte[] ucBuf = new byte[64];

        if ((pKeyB == null) || (iKeyALen <= 0)) {
            return -1;
        }

        ucBuf[0] = (byte) 0xF8;
        ucBuf[1] = 0x02;

        //发送数据
        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xA0, (byte) 0x00, ucBuf, 0x02);
        if (-1 == iRet) {
            return -1;
        }
        //等响应
        iRet = _hd_ts_wait_reply(iNode, (byte) 0xC6, ucBuf, ucBuf.length, 500);
        if (iRet <= 2) {
            return -1;
        }

        iKeyALen = Math.min(iKeyALen, iRet - 2);
        System.arraycopy(ucBuf, 2, pKeyB, 0, iKeyALen);

        return iKeyALen;
    }

    /*******************************
     * 名称： ts_scan_nfc_cmd_read_data
     * 描述： 读取NFC数据块
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *        ucBlackNum: 块号
     * 		  pReadData: 接包数据,无数据返回-1
     *        usLen: 接包数据的长度
     * 返回值：
     * 			<0：失败
     * 			>=0：数据长度
     ******************************/
    public final int ts_scan_nfc_cmd_read_data(int iNode, byte ucBlackNum, byte[] pReadData, int usLen) throws InterruptedException {
        int iRet = 0;
        byte[] ucBuf = new byte[64];

        // The block number goes out as a one-byte 0xA5 payload; the short-frame parser stores the
        // whole 0xA6 reply payload with nothing skipped, and up to usLen bytes are returned.
        if (pReadData == null) {
            return -1;
        }

        //赋值
        ucBuf[0] = ucBlackNum;
        //发送数据
        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xA5, (byte) 0x00, ucBuf, 0x01);
        if (-1 == iRet) {
            return -1;
        }
        //等响应，若成功，返回数据长度
        iRet = _hd_ts_wait_reply(iNode, (byte) 0xA6, pReadData, usLen, 300);
        // The result is the reply length clamped to usLen, or -1 after 300 ms with no reply.
        return iRet;
    }

    /*******************************
     * 名称： ts_scan_nfc_block_data_write
     * 描述： NFC写数据 一个block 16字节、  iLen与指针所指向空间自行约束
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *           pWriteData: 发包数据
     *           iLen: 发包数据长度
     * 返回值：
     * 			<0：失败
     * 			=0：成功
     ******************************/
    public final int ts_scan_nfc_block_data_write(int iNode, final byte[] pWriteData, int iLen) throws InterruptedException {
        int iRet = 0;

        // Exactly one 16-byte block goes out under 0xA7; any other length or a null buffer returns
        // -1 with nothing sent.
        if ((DB_NFC_BLOCK_DATA_LEN == iLen) && (pWriteData != null)) {
            //发送数据
            iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xA7, (byte) 0x00, pWriteData, iLen);
            if (-1 == iRet) {
                return -1;
            }
            //等响应
            iRet = _hd_ts_wait_ack(iNode);
            return iRet;
        } else {
            //非法参数
            return -1;
        }
    }

    /*******************************
     * 名称： ts_scan_set_nfc_en_write_ctrl
     * 描述： 设置是否允许USB写NFC扇区
     * 输入参数：
     *           iNode:节点标识 0、1、2、3、4......节点
     *           ucEn: 0不允许 1允许
     *           ucSaveFlag:保存标志位
     * 返回值：
     * 			<0：失败
     * 			=0：成功
     ******************************/
    public final int ts_scan_set_nfc_en_write_ctrl(int iNode, byte ucEn, byte ucSaveFlag) throws InterruptedException {
        int iRet = 0;
        byte ucLast = 0;
        byte[] ucBuf = new byte[64];

        ucLast = 0;
        if (ucSaveFlag == 0) {
            ucLast = 0x08;
        }

        ucBuf[0] = (byte) 0xFF;
        ucBuf[1] = (byte) 0xF6;
        ucBuf[2] = (byte) 0x53;  //参数
        // Sub-id 0x53 of group 0xF6; the value is forwarded unchecked.
        ucBuf[3] = ucEn;

        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xC6, ucLast, ucBuf, 4);
        if (-1 == iRet) {
            return -1;
        }

        iRet = _hd_ts_wait_ack(iNode);
        return iRet;
    }

    /*******************************
     * 名称： ts_scan_get_nfc_en_write_ctrl
     * 描述： 获取是否允许USB写NFC扇区
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     * 返回值：
     * 			<0：失败
     * 			>=0：状态
     ******************************/
    public final int ts_scan_get_nfc_en_write_ctrl(int iNode) throws InterruptedException {
        int iRet = 0;
        byte[] ucBuf = new byte[64];
        byte[] ucParam = new byte[8];
        int iLen = 0;

        //赋值
        ucBuf[0] = (byte) 0xF6;
        ucBuf[1] = (byte) 0x53;
        iLen = 2;

        //发送数据
        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xC7, (byte) 0x00, ucBuf, iLen);
        if (-1 == iRet) {
            return -1;
        }
        //等响应
        iRet = _hd_ts_wait_get_param(iNode, ucBuf, iLen, ucParam);
        if (-1 == iRet) {
            return -1;
        }

        return (int) (ucParam[0] & 0xFF);
    }

    /*******************************
     * 名称： ts_scan_nfc_change_mf1_key
     * 描述： 修改数据块中的key
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     *   			   ucKeyDir: 秘钥类型
     *    			   pKey: 修改后的key值
     *    			   iLen: 指针所指向数据的长度，与key相同
     * 返回值：
     * 			<0：失败
     * 			=0：成功
     ******************************/
    public final int ts_scan_nfc_change_mf1_key(int iNode, byte ucKeyDir, final byte[] pKey, int iLen) throws InterruptedException {

        int iRet = 0;
        byte[] ucBuf = new byte[64];

        // Direction must be 0, 1 or 2 and the key present.
        if ((ucKeyDir > 2) || (pKey == null)) {
            return -1;
        }

        // Directions 0 and 1 carry one 6-byte key, and direction 2 carries 12 bytes, two keys back
        // to back.
        if (((ucKeyDir == 0) && ((iLen != DB_NFC_KEY_LEN))) ||
                ((ucKeyDir == 1) && ((iLen != DB_NFC_KEY_LEN))) ||
                ((ucKeyDir == 2) && ((iLen != 2 * DB_NFC_KEY_LEN)))) {
            return -1;
        }

        //赋值
        ucBuf[0] = ucKeyDir;
        // Payload is the direction byte followed by the key, iLen + 1 bytes under opcode 0xAA.
        System.arraycopy(pKey, 0, ucBuf, 1, iLen);

        //发送数据
        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xAA, (byte) 0x00, ucBuf, (iLen + 1));
        if (-1 == iRet) {
            return -1;
        }
        //等响应
        iRet = _hd_ts_wait_ack(iNode);
        return iRet;
    }

    /*******************************
     * 名称： ts_scan_decode_status_request
     * 描述： 查询解码状态
     * 输入参数：
     *            iNode:节点标识 0、1、2、3、4......节点
     * 返回值：
     *     		<0：失败
     *         	>/==0：状态码
     ******************************/
    public final int ts_scan_decode_status_request(int iNode) throws InterruptedException {

        // Sends 0xA9 and reads one byte of the 0xA8 reply into ucBuf.
        int iRet = 0;
        byte[] ucBuf = new byte[64];
        int iLen = 0;

        //发送数据
        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xA9, (byte) 0x00, null, 0x00);
        if (-1 == iRet) {
            return -1;
        }
        //等响应
        iLen = _hd_ts_wait_reply(iNode, (byte) 0xA8, ucBuf, 1, 300);
        // A reply with an empty payload copies nothing, so ucBuf[0] stays 0 and the status reads
        // as 0.
        if (iLen == -1) {
            return -1;
        }

        // The status byte is returned unsigned, 0..255.
        return (int) (ucBuf[0] & 0xFF);
    }

    /**
     * 设置授权是否成功
     * @param iNode
     * @param sign
     */
    private void _hd_ts_scan_set_sign_auth_is_succ(int iNode, boolean sign)
    {
        // Writes the per-device authorization flag that decode start and stop check in sign mode.
        UsbScanDevice tsUsbDev = GetUsbDevice(iNode);
        if (tsUsbDev == null) {
            return;
        }
        tsUsbDev.s_uiSignIsSucc = sign;
    }

    /**
     * 返回授权是否成功
     * @param iNode
     * @return
     */
    private boolean _hd_ts_scan_get_sign_auth_is_succ(int iNode)
    {
        // Unknown nodes read as not authorized.
        UsbScanDevice tsUsbDev = GetUsbDevice(iNode);
        if (tsUsbDev == null) {
            return false;
        }
        return tsUsbDev.s_uiSignIsSucc;
    }


    /*******************************
     * 名称： _hd_ts_set_printf
     * 描述： 打开/关闭 打印
     * 输入参数：
     *        bFlg = true/false
     * * 返回值：
     * 	无
     ******************************/
    private void _hd_ts_set_printf(boolean bFlg) {

        // Stores the debug flag read back by _hd_ts_get_printf.
        ts_debuf = bFlg;
    }

    /*******************************
     * 名称： _hd_ts_get_printf
     * 描述： 获取状态
     * 输入参数：
     * * 返回值：
     * 	true:打开
     * 	false:关闭
     ******************************/
    private boolean _hd_ts_get_printf() {
        return ts_debuf;
    }

    /*******************************
     * 名称： _hd_ts_get_product_all_info
     * 描述： 获取产品所有信息
     * 输入参数：
     * * 返回值：
     * 	<0：失败
     * 	=0：成功
     ******************************/
    private int _hd_ts_get_product_all_info(int iNode) throws InterruptedException {

        // Requests parameter 0xF4 0x07 and parses the 0xC6 reply as text of "label:value" lines
        // ending in CR LF, filling a fresh ScanProductInfo whose fields the public getters read.
        int iRet = 0;
        int iLen = 0;
        int iRetLen = 0;
        int iSrclen = 0;
        // Each label's length is the offset skipped below: 13, 11, 13, 12, 10, 12, 17 and 17
        // characters.
        final String ucCheck[] = {"Product Name:", "Product ID:", "Product Date:", "Custom Name:", "Custom ID:", "Custom Date:", "Hardware version:", "Firmware version:",};
        final byte ucNullString[] = {0x4E, 0x55, 0x4C, 0x4C,};            // NULL

        // The reply is read into at most length - 1 bytes, so the last byte of this buffer stays
        // 0.
        byte[] ucBuf = new byte[4 * 1024];

        ucBuf[0] = (byte) 0xF4;
        ucBuf[1] = 0x07;

        //发送数据
        iRet = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xC7, (byte) 0x00, ucBuf, 0x02);
        if (-1 == iRet) {
            return -1;
        }

        //等响应
        iRet = _hd_ts_wait_reply(iNode, (byte) 0xC6, ucBuf, ucBuf.length - 1, 1000);
        // One second is allowed because the text reply can be long.
        if (iRet == -1) {
            return -1;
        }
        UsbScanDevice tsUsbDev = GetUsbDevice(iNode);
        if (tsUsbDev == null)
            return -1;

        // Bytes actually received, clamped to the 4 KiB buffer and to what the wait returned.
        iLen = tsUsbDev.s_uiRxCmdDataLen;
        if (iLen > (4 * 1024)) {
            iLen = 4 * 1024;
        }
        if (iLen > iRet) {
            iLen = iRet;
        }

        // A new info object, so values from an earlier connection cannot survive a shorter reply.
        tsUsbDev.s_tProductInfo = new ScanProductInfo();
        // Carriage return and line feed end each value; iSrclen starts at 2 and adds up the value
        // lengths against a 1024-byte budget.
        byte[] uclinefeed = new byte[]{0x0D, 0x0A};
        iSrclen = 2;

        // For example "Product Name:ABC" followed by CR LF at offset 0 gives a slice starting with
        // "ABC", the line end is found at 3, and "ABC" is stored.
        iRetLen = strstr(ucBuf, ucCheck[0].getBytes());
        if (iRetLen >= 0) {
            // Slice from just after the label to the end of the received bytes, so the line-end
            // search cannot run past the received data.
            byte[] ucSrc = new byte[iLen - iRetLen - 13];
            System.arraycopy(ucBuf, iRetLen + 13, ucSrc, 0, iLen - iRetLen - 13);
            iRetLen = strstr(ucSrc, uclinefeed);

            if (iRetLen >= 0) {
                // A value is stored only while the running total stays within 1024; values beyond
                // the budget leave their fields as they were initialised.
                if (1024 >= (iSrclen + iRetLen)) {
                    iSrclen += iRetLen;
                    // An empty value, with the line end right after the label, stores the
                    // four-byte placeholder instead of nothing.
                    if (0 == iRetLen) {
                        System.arraycopy(ucNullString, 0, tsUsbDev.s_tProductInfo.ucName, 0, 4);
                    } else {
                        // Copy clamped to the field's capacity, so a long value is cut rather than
                        // overflowing.
                        System.arraycopy(ucSrc, 0, tsUsbDev.s_tProductInfo.ucName, 0, Math.min(iRetLen, tsUsbDev.s_tProductInfo.ucName.length));
                    }
                }
            }
        }

        // The remaining labels are parsed the same way, each searched from the start of the reply,
        // so their order in the text does not matter.
        iRetLen = strstr(ucBuf, ucCheck[1].getBytes());
        if (iRetLen >= 0) {
            byte[] ucSrc = new byte[iLen - iRetLen - 11];
            System.arraycopy(ucBuf, iRetLen + 11, ucSrc, 0, iLen - iRetLen - 11);
            iRetLen = strstr(ucSrc, uclinefeed);
            if (iRetLen >= 0) {
                if (1024 >= (iSrclen + iRetLen)) {
                    iSrclen += iRetLen;
                    if (0 == iRetLen) {
                        System.arraycopy(ucNullString, 0, tsUsbDev.s_tProductInfo.ucId, 0, 4);
                    } else {
                        System.arraycopy(ucSrc, 0, tsUsbDev.s_tProductInfo.ucId, 0, Math.min(iRetLen, tsUsbDev.s_tProductInfo.ucId.length));
                    }
                }
            }
        }

        iRetLen = strstr(ucBuf, ucCheck[2].getBytes());
        if (iRetLen >= 0) {
            byte[] ucSrc = new byte[iLen - iRetLen - 13];
            System.arraycopy(ucBuf, iRetLen + 13, ucSrc, 0, iLen - iRetLen - 13);
            iRetLen = strstr(ucSrc, uclinefeed);
            if (iRetLen >= 0) {
                if (1024 >= (iSrclen + iRetLen)) {
                    iSrclen += iRetLen;
                    if (0 == iRetLen) {
                        System.arraycopy(ucNullString, 0, tsUsbDev.s_tProductInfo.ucDate, 0, 4);
                    } else {
                        System.arraycopy(ucSrc, 0, tsUsbDev.s_tProductInfo.ucDate, 0, Math.min(iRetLen, tsUsbDev.s_tProductInfo.ucDate.length));
                    }
                }
            }
        }

        iRetLen = strstr(ucBuf, ucCheck[3].getBytes());
        if (iRetLen >= 0) {
            byte[] ucSrc = new byte[iLen - iRetLen - 12];
            System.arraycopy(ucBuf, iRetLen + 12, ucSrc, 0, iLen - iRetLen - 12);
            iRetLen = strstr(ucSrc, uclinefeed);
            if (iRetLen >= 0) {
                if (1024 >= (iSrclen + iRetLen)) {
                    iSrclen += iRetLen;
                    if (0 == iRetLen) {
                        System.arraycopy(ucNullString, 0, tsUsbDev.s_tProductInfo.ucCutName, 0, 4);
                    } else {
                        System.arraycopy(ucSrc, 0, tsUsbDev.s_tProductInfo.ucCutName, 0, Math.min(iRetLen, tsUsbDev.s_tProductInfo.ucCutName.length));
                    }
                }
            }
        }

        iRetLen = strstr(ucBuf, ucCheck[4].getBytes());
        if (iRetLen >= 0) {
            byte[] ucSrc = new byte[iLen - iRetLen - 10];
            System.arraycopy(ucBuf, iRetLen + 10, ucSrc, 0, iLen - iRetLen - 10);
            iRetLen = strstr(ucSrc, uclinefeed);
            if (iRetLen >= 0) {
                if (1024 >= (iSrclen + iRetLen)) {
                    iSrclen += iRetLen;
                    if (0 == iRetLen) {
                        System.arraycopy(ucNullString, 0, tsUsbDev.s_tProductInfo.ucCutID, 0, 4);
                    } else {
                        System.arraycopy(ucSrc, 0, tsUsbDev.s_tProductInfo.ucCutID, 0, Math.min(iRetLen, tsUsbDev.s_tProductInfo.ucCutID.length));
                    }
                }
            }
        }

        iRetLen = strstr(ucBuf, ucCheck[5].getBytes());
        if (iRetLen >= 0) {
            byte[] ucSrc = new byte[iLen - iRetLen - 12];
            System.arraycopy(ucBuf, iRetLen + 12, ucSrc, 0, iLen - iRetLen - 12);
            iRetLen = strstr(ucSrc, uclinefeed);
            if (iRetLen >= 0) {
                if (1024 >= (iSrclen + iRetLen)) {
                    iSrclen += iRetLen;
                    if (0 == iRetLen) {
                        System.arraycopy(ucNullString, 0, tsUsbDev.s_tProductInfo.ucCutDate, 0, 4);
                    } else {
                        System.arraycopy(ucSrc, 0, tsUsbDev.s_tProductInfo.ucCutDate, 0, Math.min(iRetLen, tsUsbDev.s_tProductInfo.ucCutDate.length));
                    }
                }
            }
        }

        iRetLen = strstr(ucBuf, ucCheck[6].getBytes());
        if (iRetLen >= 0) {
            byte[] ucSrc = new byte[iLen - iRetLen - 17];
            System.arraycopy(ucBuf, iRetLen + 17, ucSrc, 0, iLen - iRetLen - 17);
            iRetLen = strstr(ucSrc, uclinefeed);

            if (iRetLen >= 0) {
                if (1024 >= (iSrclen + iRetLen)) {
                    iSrclen += iRetLen;
                    if (0 == iRetLen) {
                        System.arraycopy(ucNullString, 0, tsUsbDev.s_tProductInfo.ucHVer, 0, 4);
                    } else {
                        System.arraycopy(ucSrc, 0, tsUsbDev.s_tProductInfo.ucHVer, 0, Math.min(iRetLen, tsUsbDev.s_tProductInfo.ucHVer.length));
                    }
                }
            }
        }

        iRetLen = strstr(ucBuf, ucCheck[7].getBytes());
        if (iRetLen >= 0) {
            byte[] ucSrc = new byte[iLen - iRetLen - 17];
            System.arraycopy(ucBuf, iRetLen + 17, ucSrc, 0, iLen - iRetLen - 17);
            iRetLen = strstr(ucSrc, uclinefeed);

            if (iRetLen >= 0) {
                if (1024 >= (iSrclen + iRetLen)) {
                    if (0 == iRetLen) {
                        System.arraycopy(ucNullString, 0, tsUsbDev.s_tProductInfo.ucFVer, 0, 4);
                    } else {
                        System.arraycopy(ucSrc, 0, tsUsbDev.s_tProductInfo.ucFVer, 0, Math.min(iRetLen, tsUsbDev.s_tProductInfo.ucFVer.length));
                    }
                }
            }
        }

        // Marked valid after any reply, even when no label matched, so the getters then return
        // length 0 for fields that stayed empty.
        tsUsbDev.s_tProductInfo.isValid = true;

        return 0;
    }

    /*******************************
     * 名称： strstr
     * 描述： 在数组中查找子数组
     * 输入参数：
     * * 返回值：
     * 	<0：未找到
     *  >=0：找到，返回位置
     ******************************/
    private int strstr(byte[] mas, byte[] dest) {
        // Returns the first index where dest occurs in mas, or -1; for example CR LF inside "AB"
        // followed by CR LF is found at 2.
        int masLength = mas.length;
        int destLength = dest.length;

        if (masLength < destLength)
            return -1;
        for (int i = 0; i < masLength; i++) {
            if (mas[i] == dest[0]) {
                // A first-byte match too late for the whole pattern to fit ends the search, since
                // every later start would be too late as well.
                if (i > masLength - destLength)
                    return -1;
                int j;
                for (j = i; j < i + destLength; j++) {
                    if (mas[j] != dest[j - i])
                        break;
                }
                if (j >= i + destLength)
                    return i;
            }
        }
        return -1;
    }

    /*******************************
     * 名称： CheckSum
     * 描述： 计算校验和（累加和取负，高字节在前）
     * 输入参数：
     *        pData：数据
     *        iDataLen：数据长度
     *        pCheckSum：2字节校验和输出
     ******************************/
    private void CheckSum(byte[] pData, int iDataLen, byte[] pCheckSum) {
        // Sums the first iDataLen bytes as unsigned values, negates the sum, and writes its low 16
        // bits high byte first, so frame bytes plus checksum add to 0 mod 65536.
        int usSum = 0;

        // With no data the output array is left as it was, holding the caller's initial zeros.
        if ((pData == null) || (iDataLen == 0))
            return;
        while (iDataLen-- > 0) {
            usSum += (pData[iDataLen] & 0xFF);
        }
        // For example a 4-byte header 04 D0 04 00 sums to 0xD8, which negates to 0xFF28, giving
        // checksum bytes 0xFF 0x28.
        usSum = 0 - usSum;
        pCheckSum[0] = (byte) ((usSum >> 8) & 0xFF);
        pCheckSum[1] = (byte) ((usSum) & 0xFF);
        return;
    }


    /**
     * Writes the first iMsgLen bytes as unpadded hex at warning level under TAG.
     */
    private void LogSetMsgHex(String sTitle, final byte[] pMsg, int iMsgLen) {
        int i;
        String sInfo;

        sInfo = sTitle + ": ";
        for (i = 0; i < iMsgLen; i++) {
            sInfo += Integer.toHexString(pMsg[i] & 0xFF) + " ";
        }
        Log.w(TAG, sInfo);
        return;
    }


    /***********BULK 单通道传输数据**********************
     *
     * @param iNode device node
     * @param pData data array pointer
     * @param usDataLen data lenth
     * @return <0: fail
     */
    private int _ts_scan_comm_write(int iNode, byte pData[], int usDataLen) {
        // Splits data into 64-byte reports: byte 0 is marker 0x01, byte 1 the chunk length, bytes
        // 2..57 hold up to 56 data bytes, 58..62 are zero and byte 63 is 1 when more data follows.
        byte tmpBuf[] = new byte[64];
        int ret = 0;
        int iBegin = 0;

        if ((null == pData) || (0 == usDataLen)) {
            return -1;
        }

        // The node is used directly as a list index, which works because nodes are handed out in
        // add order.
        if (iNode >= myDeviceList.size())
            return -1;

        final UsbScanDevice tsUsbDev = myDeviceList.get(iNode);
        // Both endpoints are required before anything is written.
        if (tsUsbDev.UsbStatus != 3) {
            return -1;
        }

        while (usDataLen > iBegin) {
            Arrays.fill(tmpBuf, (byte) 0);
            tmpBuf[0] = 0x01;
            tmpBuf[1] = (byte) Math.min(usDataLen - iBegin, 56);
            System.arraycopy(pData, iBegin, tmpBuf, 2, tmpBuf[1]);
            tmpBuf[58] = 0x00;
            tmpBuf[59] = 0x00;
            tmpBuf[60] = 0x00;
            tmpBuf[61] = 0x00;
            tmpBuf[62] = 0x00;
            // For example 130 bytes go out as chunks of 56, 56 and 18, with byte 63 set to 1, 1
            // and 0.
            if ((usDataLen - iBegin) > 56) {
                tmpBuf[63] = 1; //还有后续包
            } else {
                tmpBuf[63] = 0; //后面无后续包
            }
            iBegin += 56;

            // 10 ms per report; the first failure stops the loop, so the later chunks of that
            // message are not sent.
            ret = tsUsbDev.DevConnect.bulkTransfer(tsUsbDev.epOut, tmpBuf, 64, 10);
            if (ret < 0) {
                break;
            }
        }

        // The last transfer result: a byte count on success or a negative value from the failing
        // chunk.
        return ret;
    }

    /**
     * Attach and detach broadcasts reach the same mUsbReceiver, and each one leads to a rescan.
     */
    private void setFilter() {

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        myContext.registerReceiver(mUsbReceiver, filter);

    }

    /**
     * Device setup, run during a scan right after the device is added: it sets the packet-format
     * and interface parameters, waits for the ACK, loads the product info and, in sign mode,
     * requests authorization; all of this blocks the scanning thread for up to 1.5 s per device.
     */
    private void _hd_ts_scan_dev_connect_init(int iNode) throws InterruptedException {
        int ret;
        byte[] ucCfgBuf = new byte[256];

        UsbScanDevice tsUsbDev = GetUsbDevice(iNode);
        if (tsUsbDev == null)
            return;

        rcvTd.clear();

        /* 清0 */
        tsUsbDev.s_ucHeartbeatCnt = 0;

        //设置包格式及接口参数
        ucCfgBuf[0] = (byte) 0xFF;
        // One 0xC6 payload sets two parameters: 0xEE (the packet format, also set by
        // ts_scan_set_packet_format) to 1, and sub-id 0xCD of group 0xF2 to 0.
        ucCfgBuf[1] = (byte) 0xEE;
        ucCfgBuf[2] = 0x1;
        ucCfgBuf[3] = (byte) 0xF2;
        ucCfgBuf[4] = (byte) 0xCD;
        ucCfgBuf[5] = 0x0;

        // Status byte 0, so this setting is the save-flag variant of the setters rather than the
        // 0x08 one.
        ret = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xC6, (byte) 0x00, ucCfgBuf, 0x06);

        // The ACK result is not acted on; setup goes on to read product info whatever the result.
        ret = _hd_ts_wait_ack(iNode);

        // Fills s_tProductInfo, which the public info getters need before they return anything but
        // -1.
        _hd_ts_get_product_all_info(iNode);

        // The authorization request 0x57 is only queued, and nothing here waits for its answer.
        if (tsUsbDev.s_uiEnSign == true)/* 签名模式 */
        {    //请求授权
            ret = _hd_ts_scan_send_cmd_list(iNode, (byte) 0x57, (byte) 0x00, null, 0x00);
        }

    }

    /**
     * Counterpart of the setup step: it sends the same two parameters but sets the packet format
     * back to 0, then waits for the ACK.
     */
    private void _hd_ts_scan_dev_connect_deinit(int iNode) throws InterruptedException {

        int ret;
        byte[] ucCfgBuf = new byte[256];

        UsbScanDevice tsUsbDev = GetUsbDevice(iNode);
        if (tsUsbDev == null)
            return;

        /* 清0 */
        tsUsbDev.s_ucHeartbeatCnt = 0;

        //恢复包格式及接口参数
        ucCfgBuf[0] = (byte) 0xFF;
        ucCfgBuf[1] = (byte) 0xEE;
        ucCfgBuf[2] = 0x0;
        ucCfgBuf[3] = (byte) 0xF2;
        ucCfgBuf[4] = (byte) 0xCD;
        ucCfgBuf[5] = 0x0;

        ret = _hd_ts_scan_send_cmd_list(iNode, (byte) 0xC6, (byte) 0x00, ucCfgBuf, 0x06);

        ret = _hd_ts_wait_ack(iNode);

    }


    /***************************************
     ** 名称： _hd_ts_scan_send_cmd_ack
     ** 描述： 发送ACK回应
     ** 输入参数： 
     **			iNode:节点标识
     ** 返回值： 
     **				<0：失败
     **				=0：成功
     ***************************************/
    private int _hd_ts_scan_send_cmd_ack(int iNode) {

        // Queued rather than written, so ACKs raised on the receive thread are sent by the send
        // thread in order with other commands for the device.
        return _hd_ts_scan_send_cmd_list(iNode, (byte) 0xD0, (byte) 0x00, null, 0x00);
    }

    /***************************************
     ** 名称： _hd_ts_scan_send_cmd_list
     ** 描述： 发送命令到列表中
     ** 输入参数：
     **				iNode:节点标识
     **         cType：命令类型
     **			ucState：命令状态
     **         pData：命令数据的指针
     **         usDataLen：命令数据的长度
     ** 返回值：
     **				<0：失败
     **				=0：成功
     ***************************************/
    private int _hd_ts_scan_send_cmd_list(int iNode, byte cType, byte ucState, byte[] pData, int usDataLen) {

        // Copies the payload into a new unit, so the caller may reuse its buffer right away; the
        // return value means queued, not sent, and transmit failures surface only as reply
        // timeouts.
        SEND_DATA_LIST_UNIT_T sUnit = new SEND_DATA_LIST_UNIT_T();
        byte[] ucBuf;

        /*参数判断*/
        if ((null == pData) && (0 != usDataLen))
            return -1;
        // Negative lengths and payloads over 62 KiB are refused before any allocation.
        if (usDataLen < 0)
            return -1;
        if (usDataLen > 62 * 1024)
            return -1;

        // An empty command still gets a one-byte array, so a queued unit never holds a null
        // payload.
        if (0 == usDataLen)
            ucBuf = new byte[1];
        else
            ucBuf = new byte[usDataLen];

        if (0 != usDataLen)
            System.arraycopy(pData, 0, ucBuf, 0, usDataLen);
        sUnit.pData = ucBuf.clone();
        sUnit.usDataLen = usDataLen;
        sUnit.eType = cType;
        sUnit.ucState = ucState;

        // The device lookup comes after the copy; for an unknown node the unit is dropped and -1
        // returned.
        UsbScanDevice tsUsbDev = GetUsbDevice(iNode);
        if (tsUsbDev == null)
            return -1;

        // Adds to the tail of the device's queue, and the send thread then sends commands in the
        // order they were queued.
        tsUsbDev.SendArray.add(sUnit);
        sendTd.sendresume();    //唤醒发送数据的线程


        // The sender has been woken by now, but the command may not be written yet.
        return 0;
    }

    /***************************************
     ** 名称： _hd_ts_scan_send_cmd
     ** 描述： 发送数据
     ** 输入参数：
     **				iNode:节点标识
     **         cType：命令类型
     **			ucState：命令状态
     **         pData：命令数据的指针
     **         usDataLen：命令数据的长度
     ** 返回值：
     **				<0：失败
     **				>=0：成功
     ***************************************/
    int _hd_ts_scan_send_cmd(int iNode, byte cType, byte ucState, byte[] pData, int usDataLen) throws InterruptedException {

        // Builds one frame: the opcode picks the extended or the short format, the payload is
        // placed, and two checksum bytes follow the counted length.
        int usPackageLen = 0;                                //长度(不含校验和)

        byte[] sCheckSum = {0x00, 0x00};
        int ucPackageIndex = 0;                            //数据起始位置
        // Large enough for the biggest extended frame: 62 KiB of data plus header and checksum.
        byte[] ucBuf = new byte[62 * 1024 + 10];        //发送缓存

        /*参数判断*/
        if ((null == pData) && (0 != usDataLen))
            return -1;
        if (usDataLen > 62 * 1024)
            return -1;

        /*发送包打包*/
        if ((cType == CTS_CMD_TYPE_E.CMD_TYPE_DECODE_2D)
                || (cType == CTS_CMD_TYPE_E.CMD_TYPE_CFG_PARAM_SEND)
                || (cType == CTS_CMD_TYPE_E.CMD_TYPE_SEND_FLASH_DECODE_DATA)
                || (cType == CTS_CMD_TYPE_E.CMD_TYPE_FACTORY_CHECK_INFO)
                || (cType == CTS_CMD_TYPE_E.CMD_TYPE_PRODUCE_INFO_SEND)
                || (cType == CTS_CMD_TYPE_E.CMD_TYPE_SCAN_LOCK_KEY_SEND)
                || (cType == CTS_CMD_TYPE_E.CMD_TYPE_PLAY_VOICE_DATA)
                || (cType == CTS_CMD_TYPE_E.CMD_TYPE_PLAY_VOICE_SUCC_RECEIPT)
                || (cType == CTS_CMD_TYPE_E.CMD_TYPE_PLAY_VOICE_SUCC_REFUND)
                || (cType == CTS_CMD_TYPE_E.CMD_TYPE_PLAY_VOICE_PAY_CODE)
                || (cType == CTS_CMD_TYPE_E.CMD_TYPE_PLAY_VOICE_INPUT_PASSCODE)
                || (cType == CTS_CMD_TYPE_E.CMD_TYPE_PLAY_VOICE_REFUND_SUCC)
                || (cType == CTS_CMD_TYPE_E.CMD_TYPE_PLAY_VOICE_PAY_FAIL)
                || (cType == CTS_CMD_TYPE_E.CMD_TYPE_SCAN_UNLOCK)
                || (cType == CTS_CMD_TYPE_E.CMD_TYPE_SCAN_LOCK_KEY_REQUEST)
                || (cType == CTS_CMD_TYPE_E.CMD_TYPE_SCAN_LOCK_KEY_CHANGE)
                || (cType == CTS_CMD_TYPE_E.CMD_TYPE_CFG_MQTT_PORT)
                || (cType == CTS_CMD_TYPE_E.CMD_TYPE_GET_MQTT_PORT)
                || (cType == CTS_CMD_TYPE_E.CMD_TYPE_CFG_MQTT_ADD)
                || (cType == CTS_CMD_TYPE_E.CMD_TYPE_GET_MQTT_ADD)
                || (cType == CTS_CMD_TYPE_E.CMD_TYPE_CFG_MQTT_NAME)
                || (cType == CTS_CMD_TYPE_E.CMD_TYPE_GET_MQTT_NAME)
                || (cType == CTS_CMD_TYPE_E.CMD_TYPE_CFG_MQTT_ACCOUNT)
                || (cType == CTS_CMD_TYPE_E.CMD_TYPE_GET_MQTT_ACCOUNT)
                || (cType == CTS_CMD_TYPE_E.CMD_TYPE_CFG_MQTT_PASSWORD)
                || (cType == CTS_CMD_TYPE_E.CMD_TYPE_GET_MQTT_PASSWORD)
                || (cType == CTS_CMD_TYPE_E.CMD_TYPE_CUSTOM_DATA_SAVE)
                || (cType == CTS_CMD_TYPE_E.CMD_TYPE_CUSTOM_DATA_LOAD)
                || (cType == CTS_CMD_TYPE_E.CMD_TYPE_READER_AUTO)
        ) {
            // Extended frame length counts the 7 header bytes plus the data; source 4 marks
            // host-sent frames.
            usPackageLen = usDataLen + 7;                //包头为MAC播+原CMD模式

            ucBuf[CTS_CMD_TYPE_E.CTS_CMD_EXT_LEN1_INDEX] = (byte) 0xFF;
            ucBuf[CTS_CMD_TYPE_E.CTS_CMD_EXT_OPCODE1_INDEX] = cType;
            ucBuf[CTS_CMD_TYPE_E.CTS_CMD_EXT_LEN2_H_INDEX] = (byte) ((usPackageLen >> 8) & 0xff);
            ucBuf[CTS_CMD_TYPE_E.CTS_CMD_EXT_LEN2_L_INDEX] = (byte) (usPackageLen & 0xff);
            ucBuf[CTS_CMD_TYPE_E.CTS_CMD_EXT_OPCODE2_INDEX] = cType;
            ucBuf[CTS_CMD_TYPE_E.CTS_CMD_EXT_SOURCE_INDEX] = 0x04;
            ucBuf[CTS_CMD_TYPE_E.CTS_CMD_EXT_STATUS_INDEX] = ucState;

            // Decode opcodes 0xF4 and 0xF5 put their data at index 8, leaving index 7 at zero, the
            // byte the receive side skips for the same opcodes; every other extended opcode starts
            // at 7.
            if ((cType == CTS_CMD_TYPE_E.CMD_TYPE_DECODE_2D) || (cType == CTS_CMD_TYPE_E.CMD_TYPE_READER_AUTO)) {
                ucPackageIndex = 8;
            } else {
                ucPackageIndex = 7;
            }
        } else {
            // Short frames hold at most 255 data bytes; the length byte counts the 4 header bytes
            // plus the data.
            if (usDataLen > 0xFF) return -1;
            usPackageLen = usDataLen + 4;

            ucBuf[CTS_CMD_TYPE_E.CTS_CMD_LEN_INDEX] = (byte) usPackageLen;

            ucBuf[CTS_CMD_TYPE_E.CTS_CMD_OPCODE_INDEX] = cType;
            ucBuf[CTS_CMD_TYPE_E.CTS_CMD_SOURCE_INDEX] = 0x04;
            ucBuf[CTS_CMD_TYPE_E.CTS_CMD_STATUS_INDEX] = ucState;

            // Opcode 0xF3 puts its data one byte later, at index 5, matching the byte the
            // short-frame receive path skips for it.
            if ((cType == CTS_CMD_TYPE_E.CMD_TYPE_DECODE_1D)) {
                ucPackageIndex = 5;
            } else {
                ucPackageIndex = 4;
            }
        }

        if (usDataLen > 0) {
            System.arraycopy(pData, 0, ucBuf, ucPackageIndex, usDataLen);
        }

        //校验和
        CheckSum(ucBuf, usPackageLen, sCheckSum);
        // Checksum over header and data, stored high byte first right after the counted length;
        // the whole frame is the counted length plus 2.
        ucBuf[usPackageLen] = sCheckSum[0];
        ucBuf[usPackageLen + 1] = sCheckSum[1];

        /*发送数据*/
        return _ts_scan_comm_write(iNode, ucBuf, usPackageLen + 2);
    }

    /***************************************
     ** 名称： _hd_ts_scan_rcv_cmd_process
     ** 描述： 数据接收处理
     ** 输入参数：
     **				iNode:节点标识
     **         pBuf：数据地址
     **         ucLen：数据长度
     ** 返回值：
     **				>0：丢弃包长度
     **				=0：非本格式的包
     **				=-1：继续接收数据
     ***************************************/
    private int _hd_ts_scan_rcv_cmd_process(int iNode, byte[] pBuf, int ucLen) {

        // Short-frame parser with the same contract as the extended one: more than 0 for bytes to
        // discard, 0 for not this format, -1 for wait for more.
        byte ucCheckSum = (byte) 0x00;
        int ucPackageLen = 0;
        // A first byte of 1..3 is too small to hold the 4-byte header, so the format is rejected;
        // byte values 0x80..0xFF are negative here and pass, and the length is later read
        // unsigned.
        byte[] sCheckSum = {0x00, 0x00};

        //找到包头
        if ((pBuf[CTS_CMD_TYPE_E.CTS_CMD_LEN_INDEX] > (byte) 0x00) && (pBuf[CTS_CMD_TYPE_E.CTS_CMD_LEN_INDEX] < (byte) 0x04)) {
            return 0;
        }

        //检查包长度
        if (ucLen < CTS_CMD_TYPE_E.CTS_CMD_MIN_LEN) {
            return -1;
        }

        //检查来源
        if (pBuf[CTS_CMD_TYPE_E.CTS_CMD_SOURCE_INDEX] != 0x00) {
            // Only source 0 is accepted, which keeps the host's own frames (source 4) out.
            return 0;
        }

        //检查包长度和Buf长度
        ucPackageLen = pBuf[CTS_CMD_TYPE_E.CTS_CMD_LEN_INDEX] & 0xFF;

        // The declared frame plus its two checksum bytes must already be buffered; for example a
        // length byte of 7 needs 9 bytes.
        if (ucLen < (ucPackageLen + 2)) {
            return -1;
        }

        //检查校验和
        CheckSum(pBuf, ucPackageLen, sCheckSum);
        // A checksum failure on either byte discards the whole declared frame.
        ucCheckSum = sCheckSum[0];
        if ((ucCheckSum != pBuf[ucPackageLen])) {
            return (ucPackageLen + 2);
        }

        ucCheckSum = sCheckSum[1];
        if ((ucCheckSum != pBuf[ucPackageLen + 1])) {
            return (ucPackageLen + 2);
        }

        // Only frames passing both checksum bytes reach the dispatcher.
        _hd_ts_scan_rcv_cmd_manage(iNode, pBuf, ucPackageLen + 2);

        return (ucPackageLen + 2);
    }

    /***************************************
     ** 名称： _hd_ts_scan_rcv_cmd_manage
     ** 描述： 数据接收管理
     ** 输入参数：
     **				iNode:节点标识
     **         pBuf：数据地址
     **         ucLen：数据长度
     ** 返回值：
     **				=-1：数据错误！
     **				=0：操作成功！
     ***************************************/
    private int _hd_ts_scan_rcv_cmd_manage(int iNode, byte[] pBuf, int ucLen) {

        // Acts on a checked short frame: stores reply payloads, acknowledges heartbeats and 1D
        // decode data, then updates the reply-wait state the same way the extended path does.
        int len = 0;
        if ((pBuf == null) || (ucLen < CTS_CMD_TYPE_E.CTS_CMD_MIN_LEN))
            return -1;

        UsbScanDevice tsUsbDev = GetUsbDevice(iNode);
        if (tsUsbDev == null)
            return -1;

        // Payload size is the length byte minus the 4 header bytes.
        len = (pBuf[CTS_CMD_TYPE_E.CTS_CMD_LEN_INDEX] & 0xFF);
        int cacheLen = len - CTS_CMD_TYPE_E.CTS_CMD_DATA_START_INDEX;

        byte[] cache = new byte[cacheLen];
        System.arraycopy(pBuf, CTS_CMD_TYPE_E.CTS_CMD_DATA_START_INDEX, cache, 0, cacheLen);
        switch (pBuf[CTS_CMD_TYPE_E.CTS_CMD_OPCODE_INDEX]) {
            // These three replies store their whole payload, clamped to the capacity of
            // s_ucRxCmdData.
            case CTS_CMD_TYPE_E.CMD_TYPE_REPLY_REVISION:
            case CTS_CMD_TYPE_E.CMD_TYPE_NFC_NXP_REPLY:
            case CTS_CMD_TYPE_E.CMD_TYPE_REPLY_DECODE_STATUS:
                cacheLen = Math.min(cacheLen, tsUsbDev.s_ucRxCmdData.length);
                System.arraycopy(cache, 0, tsUsbDev.s_ucRxCmdData, 0, cacheLen);
                tsUsbDev.s_uiRxCmdDataLen = cacheLen;
                break;

            // Parameter reply: subtracting 5 drops the header and the first payload byte; for
            // example length 7 with payload x, 0x88, 0x32 stores 0x88 0x32, the id followed by its
            // value.
            case CTS_CMD_TYPE_E.CMD_TYPE_PARAM_SEND:                //请求应答
                len -= 5;
                if (len < 0) {
                    break;
                }
                len = Math.min(len, tsUsbDev.s_ucRxCmdData.length);
                System.arraycopy(cache, 1, tsUsbDev.s_ucRxCmdData, 0, len);
                tsUsbDev.s_uiRxCmdDataLen = len;
                break;

            /* 心跳包上传后需要回传ACK */
            case CTS_CMD_TYPE_E.CMD_TYPE_HEARTBEAT_NEED_ACK:
                // The ACK is queued before the count is bumped, and the heartbeat is not reported
                // to any callback.
                _hd_ts_scan_send_cmd_ack(iNode);
                tsUsbDev.s_ucHeartbeatCnt++;
                break;

            // 1D decode data is acknowledged even when it is too short to deliver, then delivered
            // from the second payload byte onward.
            case CTS_CMD_TYPE_E.CMD_TYPE_DECODE_1D:
                /* 数据上传后无论如何都需要回传ACK */
                _hd_ts_scan_send_cmd_ack(iNode);
                // Same minus-5 rule as the parameter reply; for example length 10 delivers 5
                // bytes.
                len -= 5;
                if (len < 0) {
                    break;
                }
                byte[] rcvbuf = new byte[len];
                System.arraycopy(cache, 1, rcvbuf, 0, len);

                if (s_fGetDataFun != null) {
                    s_fGetDataFun.ts_get_data_fun(iNode, s_pGetDataParam, rcvbuf, len);
                }
                break;
        }
        // Matching the awaited opcode clears the wait, and a NAK while an ACK is awaited is
        // recorded as a failure; any other frame leaves the wait untouched.
        if (pBuf[CTS_CMD_TYPE_E.CTS_CMD_OPCODE_INDEX] == tsUsbDev.s_eWaitReplyCmd) {
            tsUsbDev.s_eWaitReplyCmd = CTS_CMD_TYPE_E.CTS_WAIT_CMD_NULL;
        } else if ((CTS_CMD_TYPE_E.CMD_TYPE_CMD_ACK == tsUsbDev.s_eWaitReplyCmd)
                && (CTS_CMD_TYPE_E.CMD_TYPE_CMD_NAK == pBuf[CTS_CMD_TYPE_E.CTS_CMD_OPCODE_INDEX])) {
            tsUsbDev.s_eWaitReplyCmd = CTS_CMD_TYPE_E.CMD_TYPE_CMD_NAK;
        }
        return 0;
    }

    /**
     * 为UsbScanDevice设置授权等待标志位
     * @param iNode
     * @param sign false 不需要接收
     */
    private void _hd_ts_scan_set_sign_auth_wait_ack(int iNode, final boolean sign)
    {
        // Stores the per-device flag read back by _hd_ts_scan_get_sign_auth_wait_ack; unknown
        // nodes are ignored.
        UsbScanDevice tsUsbDev = GetUsbDevice(iNode);
        if(tsUsbDev == null)
        {
            return ;
        }
        else {
            tsUsbDev.s_uiSignWaitAck = sign;
        }
    }

    /**
     * 返回UsbScanDevice 授权等待标志位
     * @param iNode
     * @return
     */
    private boolean _hd_ts_scan_get_sign_auth_wait_ack(int iNode)
    {
        // Unknown nodes read as false.
        UsbScanDevice tsUsbDev = GetUsbDevice(iNode);
        if(tsUsbDev == null)
        {
            return false;
        }
        else {
            return tsUsbDev.s_uiSignWaitAck;
        }
    }
    
    /**********************************************
     **  名称： _hd_ts_wait_reply
     **  描述： 等待一个数据到来
     **  输入参数：
     **  				iNode：节点标识
     **  				cType：命令类型
     **  				pData：数据
     **  				usDataLen：数据长度
     **  				ucMsTime：超时时间,单位ms，每5ms查询一次
     **  返回值：
     **  				<0：失败
     **  				=0：成功(无数据)
     **				>0：数据长度
     ***********************************************/
    private int _hd_ts_wait_reply(int iNode, byte cType, byte[] pData, int usDataLen, int ucMsTime) throws InterruptedException {
        // Polls every 5 ms for the device's reply state; callers queue their command first and
        // call this next, and only one wait per device can be pending, since there is a single
        // s_eWaitReplyCmd slot.
        int iCntMax = 0;

        if ((pData == null) && (usDataLen != 0)) {
            return -1;
        }
        UsbScanDevice tsUsbDev = GetUsbDevice(iNode);
        if (tsUsbDev == null)
            return -1;

        //每次延时5毫秒
        iCntMax = (ucMsTime + 4) / 5;

        // The reply length is cleared here so an old payload is never taken for the new reply.
        tsUsbDev.s_uiRxCmdDataLen = 0;
        // Posts the opcode the receive thread must see; 500 ms gives (500 + 4) / 5 = 100 polls,
        // 300 ms gives 60 and 5000 ms gives 1000.
        tsUsbDev.s_eWaitReplyCmd = cType;

        // Device count when the wait started, compared on every poll to spot a rescan.
        int iDevSize = myDeviceList.size();
        while (iCntMax-- > 0) {
            // Gives up at once when a rescan is running and the node now maps to another object,
            // or when the device count has changed.
            if ((HubBusyFlag && (GetUsbDevice(iNode) != tsUsbDev)) || (iDevSize != myDeviceList.size()))
                return -1;
            // Success: the parser reset the slot to the sentinel; with no buffer requested the
            // result is 0.
            if (CTS_CMD_TYPE_E.CTS_WAIT_CMD_NULL == tsUsbDev.s_eWaitReplyCmd) {
                if (usDataLen == 0) {
                    return 0;
                }
                // Copies the smaller of what arrived and what the caller asked for; for example 3
                // requested and 2 received returns 2.
                if (tsUsbDev.s_uiRxCmdDataLen < usDataLen) {
                    usDataLen = tsUsbDev.s_uiRxCmdDataLen;
                }
                if (pData != null) {
                    System.arraycopy(tsUsbDev.s_ucRxCmdData, 0, pData, 0, usDataLen);
                }
                return usDataLen;
            } else if (CTS_CMD_TYPE_E.CMD_TYPE_CMD_NAK == tsUsbDev.s_eWaitReplyCmd) {
                tsUsbDev.s_eWaitReplyCmd = CTS_CMD_TYPE_E.CTS_WAIT_CMD_NULL;
                return -1;
            }
            // A 5 ms sleep between polls, so each call waits about its timeout.
            Thread.sleep(5);

        }

        // On timeout the slot is reset so no pending opcode is left behind.
        tsUsbDev.s_eWaitReplyCmd = CTS_CMD_TYPE_E.CTS_WAIT_CMD_NULL;
        return -1;
    }

    /****************************************
     *  名称： _hd_ts_wait_ack
     *  描述： 等待一个Ack数据包
     *  输入参数：
     *  			iNode:节点标识
     *  返回值：
     *  			<0：失败
     *  			=0：成功
     ******************************************/
    private int _hd_ts_wait_ack(int iNode) throws InterruptedException {
        // 500 ms for opcode 0xD0; a NAK, 0xD1, fails it sooner.
        return _hd_ts_wait_reply(iNode, (byte) 0xD0, null, 0, 500);
    }

    /***************************************
     *** 名称： _hd_ts_wait_get_param
     *** 描述： 获取一个参数值
     *** 输入参数：
     ***				iNode:节点标识
     ***         pCmd;令数据的指针
     ***         iCmdlen：Cmd的数据长度
     ***         pParm：接收参数的数据指针
     *** 返回值：
     ***				<0：失败
     ***				=0：成功
     ***************************************/
    private int _hd_ts_wait_get_param(int iNode, byte[] pCmd, int iCmdlen, byte[] pParm) throws InterruptedException {
        // Waits for a 0xC6 parameter reply and checks that the first iCmdlen reply bytes repeat
        // the requested id; only 3 bytes are read, so ids of at most two bytes are supported.
        byte[] ucBuf = new byte[8];
        int i = 0;
        if ((pCmd == null) || (iCmdlen == 0))
            return -1;
        // The wait result is not used; after a timeout ucBuf stays zeroed and the id check fails,
        // since every id the getters send starts with a nonzero byte.
        _hd_ts_wait_reply(iNode, (byte) 0xC6, ucBuf, 3, 500);

        //判断参数是否已经返回
        i = 0;
        // For example id 0xF2 0x01 matches a reply starting 0xF2 0x01, and the mode is then
        // ucBuf[2].
        while (i < iCmdlen) {
            if (ucBuf[i] != pCmd[i])
                return -1;
            i++;
        }

        // Only one value byte is returned, the byte right after the id.
        pParm[0] = ucBuf[iCmdlen];
        return 0;
    }

    /***************************************
     * 名称： GetUsbDevice
     * 描述： 获取当前设备信息
     * 输入参数：
     ***		iNode:节点标识
     *
     * 返回值：
     * 	class：id UsbDevice
     ***************************************/
    private UsbScanDevice GetUsbDevice(int iNode) {
        // Linear search by node; a null entry ends the search with null.
        int index = 0;
        UsbScanDevice tmpTest = null;
        int iTestSize = myDeviceList.size();
        while (index < iTestSize) {
            tmpTest = myDeviceList.get(index);
            if (tmpTest == null)
                return null;
            if (tmpTest.GetNode() == iNode) {
                return tmpTest;
            }
            index++;
        }
        return null;
    }


    /**
     * Replaces the entry that has the same node and reports whether one was found.
     */
    private boolean SaveUsbDevice(UsbScanDevice tsUsbDev) {
        int iSize = myDeviceList.size();
        for (int i = 0; i < iSize; i++) {
            UsbScanDevice cacheUsbDev = myDeviceList.get(i);
            if (cacheUsbDev.GetNode() == tsUsbDev.GetNode()) {
                myDeviceList.set(i, tsUsbDev);
                return true;
            }
        }
        return false;
    }

    /***
     * 根据VID PID 查找设备
     * @return
     */
    private boolean findPortDevice() {

        // Rebuilds the device list from scratch: old connections are closed, every attached device
        // is checked, and each matching HID interface with both interrupt endpoints becomes a new
        // node that is set up at once; it returns false on every path.
        baseNode = 0;
        synchronized (myDeviceList) {
            for (UsbScanDevice oldDev : myDeviceList) {
                // Old connections are closed under the list lock so neither thread reads from a
                // closed connection in the middle of a pass.
                oldDev.DevConnect.close();
            }
            myDeviceList.clear();
        }
        // Posted before enumeration so the UI can clear what it shows before new STATUS messages
        // arrive.
        ScanMsg(HANDLER_SCAN_CLEAR, 0, 0, null);
        //返回所有USB设备
        HashMap<String, UsbDevice> deviceList = myUsbManager.getDeviceList();
        // With nothing attached the list stays empty and no state callback fires.
        if (deviceList.isEmpty()) {
            return false;
        }

        Log.w(TAG, "deviceList CNT:" + deviceList.size());

        for (UsbDevice usbDevice : deviceList.values()) {
            // Any device with other ids gets a TEXT message, so one message is posted per
            // non-matching device.
            if ((usbDevice.getVendorId() == gVID) && (usbDevice.getProductId() == gPID)) {
                myUsbDevice = usbDevice;

                // Built before the permission check; without permission the object is dropped, and
                // a granted permission broadcast triggers a new scan that finds the device.
                UsbScanDevice scanDevice = new UsbScanDevice(baseNode);

                // Permission requests are asynchronous; the answer arrives later as
                // ACTION_DEVICE_PERMISSION at mUsbReceiver.
                if (!myUsbManager.hasPermission(myUsbDevice)) {
                    myUsbManager.requestPermission(myUsbDevice, myPermissionIntent);
                }
                Log.w(TAG, "InterfaceCount:" + myUsbDevice.getInterfaceCount());

                // 取出这个设备的所有接口
                for (int i = 0; i < myUsbDevice.getInterfaceCount(); i++) {
                    // Only HID-class interfaces with subclass 0 and protocol 0 are opened.
                    UsbInterface pInterface = myUsbDevice.getInterface(i);
                    if (pInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID
                            && pInterface.getInterfaceSubclass() == 0
                            && pInterface.getInterfaceProtocol() == 0) {
                        myInterface = pInterface;
                        if (myUsbManager.hasPermission(myUsbDevice)) {
                            //允许程序访问USB设备
                            UsbDeviceConnection connection = myUsbManager.openDevice(myUsbDevice);
                            // A device that cannot be opened is skipped, and the scan continues
                            // with its next interface.
                            if (null == connection) {
                                continue;
                            }
                            //Claims exclusive access to a UsbInterface. 请求访问权限
                            if (connection.claimInterface(myInterface, true)) {
                                // claimInterface is called with force true, which lets the
                                // platform detach a kernel driver bound to the interface; a
                                // refused claim closes the connection.
                                scanDevice.DevConnect = connection;
                                if (null != myInterface) {

                                    Log.w(TAG, "getEndpointCount:" + myInterface.getEndpointCount());
                                    int j;
                                    UsbEndpoint tmpEndpoint;
                                    for (j = 0; j < myInterface.getEndpointCount(); j++) {
                                        tmpEndpoint = myInterface.getEndpoint(j);

                                        // Only interrupt endpoints count; the OUT endpoint sets
                                        // bit 0x02 and the IN endpoint bit 0x01.
                                        if (tmpEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                            if (tmpEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                                // 取出数据发送端点
                                                scanDevice.epOut = tmpEndpoint;
                                                scanDevice.UsbStatus |= 0x02;
                                            } else if (tmpEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                                // 取出数据接收端点
                                                scanDevice.epIn = tmpEndpoint;
                                                scanDevice.UsbStatus |= 0x01;
                                            }
                                        }
                                    }

                                    // Only an interface with both directions is added, which gives
                                    // the status 3 the threads test for.
                                    if (scanDevice.UsbStatus == 0x03) {
                                        synchronized (myDeviceList) {
                                            myDeviceList.add(scanDevice);
                                        }
                                        ScanMsg(HANDLER_SCAN_STATUS, scanDevice.GetNode(), 0, null);
                                        try {
                                            // Setup runs after the device is in the list, so
                                            // GetUsbDevice finds it; it relies on both threads to
                                            // send commands and match their replies.
                                            _hd_ts_scan_dev_connect_init(scanDevice.GetNode());
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // Called after setup, so the callback sees a device whose
                                        // product info has already been requested.
                                        if (s_fStateFun != null) {
                                            s_fStateFun.ts_scan_state_fun(scanDevice.GetNode(), s_pStateParam, (byte) 1);
                                        }

                                        // The node counter moves only when a device is added,
                                        // which keeps node numbers equal to list indexes.
                                        baseNode++;
                                    } else {
                                        // Missing endpoints close the connection, and the node
                                        // number is not used up.
                                        ScanMsg(HANDLER_SCAN_TEXT, 0, 0, "设备连接错误");
                                        connection.close();
                                    }
                                }
                            } else {
                                connection.close();
                            }
                        }
                    }
                }

            } else {
                ScanMsg(HANDLER_SCAN_TEXT, 0, 0, "ID NOEQUAL");
            }
        }
        return false;
    }

    /**
     * Attach, detach, a granted permission or any other delivered action ends in a full rescan;
     * only a denied permission returns early.
     */
    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.w(TAG, "UsbReceiver" + intent.getAction());
            String action = intent.getAction();
            // Attach needs no special step; the rescan below picks the device up.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) { // 接收到新的设备通知时

            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) { // 有设备拔出
                // Detach always reports node 0 with state 0, whichever device was removed; the
                // rescan then renumbers the devices that remain.
                if (s_fStateFun != null) {
                    s_fStateFun.ts_scan_state_fun(0, s_pStateParam, (byte) 0);
                }
            } else if (ACTION_DEVICE_PERMISSION.equals(action)) { // 接收到自定义广播
                synchronized (this) { // 获取了访问设备权限的结果
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // When permission is denied, a TEXT message is posted and no rescan happens.
                    if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) { // 用户不允许访问USB
                        ScanMsg(HANDLER_SCAN_TEXT, 0, 0, "无法获取权限");
                        return;
                    }
                }
            }

            // The flags are raised before the rescan: the two threads abandon their current
            // passes, and waits on nodes that now map to another object fail early.
            HubBusyFlag = true;
            HubSendFlag = true;
            HubRcvFlag = true;

            Log.w(TAG, "HubBusyFlag ENTER");
            // registerReceiver without a Handler delivers on the main thread, so this rescan and
            // the device-setup waits inside it run there.
            findPortDevice();
            Log.w(TAG, "HubBusyFlag EXIT");

            // Only the busy flag is cleared here; each thread clears its own one-shot flag when it
            // reacts to it.
            HubBusyFlag = false;
        }
    };

    /**
     * Posts a fresh Message to the handler given to the constructor, with arg1 carrying a node
     * where one applies.
     */
    private void ScanMsg(int what, int arg1, int arg2, Object obj) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        myHandler.sendMessage(msg);
    }

    /**
     * Caller-facing trigger modes 0..6; ts_scan_set_trigger_mode refuses DB_TRIGGER_M_MAX and
     * above.
     */
    public static class DB_TRIGGER_MODE_E {
        private static final byte DB_TRIGGER_M_LEVEL = 0;
        private static final byte DB_TRIGGER_M_PULSE = 1;
        private static final byte DB_TRIGGER_M_CONTINUOUS = 2;
        private static final byte DB_TRIGGER_M_AUTOSENS = 3;
        private static final byte DB_TRIGGER_M_HOST = 4;
        private static final byte DB_TRIGGER_M_KEY_CONTINUOUS = 5;
        private static final byte DB_TRIGGER_M_KEY_AUTOSENS = 6;
        private static final byte DB_TRIGGER_M_MAX = 7;
    }

    /**
     * Caller-facing communication modes; ts_scan_set_comm_mode accepts values below DB_COMM_M_MAX,
     * which is 15.
     */
    public static class DB_COMM_MODE_E {
        private static final byte DB_COMM_M_UART = 0;                    //TTL
        private static final byte DB_COMM_M_USB_KBW = 1;            //USB KBW
        private static final byte DB_COMM_M_USB_VCOM = 2;            //USB VCOM
        private static final byte DB_COMM_M_AUTO_UK = 3;                    //自动识别 USB/TTL KBW
        private static final byte DB_COMM_M_AUTO_UV = 4;                    //自动识别 USB/TTL VCOM
        private static final byte DB_COMM_M_WG = 5;                    //Wiegand
        private static final byte DB_COMM_M_RS485 = 6;                    //RS485
        private static final byte DB_COMM_M_AUTO_UW = 7;                    //自动识别 USB/TTL/Wiegand
        private static final byte DB_COMM_M_AUTO_UR = 8;                    //自动识别 USB/TTL/RS485
        private static final byte DB_COMM_M_PS2_KBW = 9;                    //PS2 KBW
        private static final byte DB_COMM_M_TTDATA = 10;                    //数据传输接口
        private static final byte DB_COMM_M_AUTO_UT = 11;                    //自动识别 USB/TTL/数据口
        private static final byte DB_COMM_M_AUTO_TW = 12;                    //自动识别 TTL/Wiegand
        private static final byte DB_COMM_M_AUTO_TR = 13;                    //自动识别 TTL/RS485
        private static final byte DB_COMM_M_HID_POS = 14;                    //HID POS
        private static final byte DB_COMM_M_MAX = 15;

    }

    /**
     * LED states for ts_scan_set_light_mode, which forwards its byte without checking it against
     * DB_LED_S_MAX.
     */
    public static class DB_LED_STATE_E {
        private static final byte DB_LED_S_NORMAL = 0;            //正常
        private static final byte DB_LED_S_ALWAYS_OFF = 1;        //一直关闭
        private static final byte DB_LED_S_ALWAYS_ON = 2;            //一直打开
        private static final byte DB_LED_S_MAX = 3;                //LED状态
    }

    public static class MP_BEEP_TYPE_E {
        private static final byte MP_BEEP_T_DEFAULT_PARAM = 0;            /**< 默认参数长响*/
        private static final byte MP_BEEP_T_SETUP_FAIL = 1;            /** 设置失败 */ /** 进入工模短响、快速2声*/
        private static final byte MP_BEEP_T_MULTI_SETUP = 2;            /** 连续设置 */ /** 连续设置短响*/
        private static final byte MP_BEEP_T_DECODE_SUCC = 3;           /** 解码成功    */ /** 短响*/
        private static final byte MP_BEEP_T_ACC_FAIL = 4;         /** 验证失败  */               /**  进入识读  */
        private static final byte MP_BEEP_T_FACTORY_PARAM = 5; /** 回复出厂  */   /**工作电流设置成功/失败  */
        private static final byte MP_BEEP_T_CUSTOMER_USE_0 = 6;          /** 用户自用  */
        private static final byte MP_BEEP_T_CUSTOMER_USE_1 = 7;      /** 用户自用  */
        private static final byte MP_BEEP_T_START_UP = 8;         /** 开机  */
        private static final byte MP_BEEP_T_SETUP_SUCC = 9;          /** 设置成功 */   /**快速3声*/
        private static final byte MP_BEEP_T_NOTSUPPORT_PAY_CODE = 10;        /** 不识别的码制  */
        private static final byte MP_BEEP_T_PAY_WEIXIN = 11;        /** 微信付款码*/          /**低后中前各1声*/
        private static final byte MP_BEEP_T_PAY_ZHIFUBAO = 12;          /** 支付宝付款码  */  /**低中2声*/
        private static final byte MP_BEEP_T_MAX = 13;                /** 默认参数 */
    }

    /**
     * Always 0, the SCAN_PRODUCT_TYPE constant.
     */
    public final int ts_scan_get_product_type(){
        return SCAN_PRODUCT_TYPE;
    }

    private static final String LIBTAG = "TT";

    public static class DB_NFC_OUT_TYPE_E {
        private static final byte DB_NFC_OUT_T_RAW = (byte) 0;                        /**< 原始数据 */
        private static final byte DB_NFC_OUT_T_DEC_INV_DEC = (byte) 1;                /**< 逆序十进制格式输出 */
        private static final byte DB_NFC_OUT_T_HEX_INV_DEC = (byte) 2;        /**< 逆序十六进制数据格式输出 */
        private static final byte DB_NFC_OUT_T_HEX_CHAR = (byte) 3;        /**< 十六进制数据格式输出 */
        private static final byte DB_NFC_OUT_T_HEX_INV_HEX = (byte) 4;        /**< 逆序十六进制数据格式输出 */
        private static final byte DB_NFC_OUT_T_MAX = (byte) 5;                    /**< 最大 */
    }

    /**
     * SE955 触发模式转换到数据库格式
     * @param ucMode
     *            0：Level -> 00
     *            1：Pluse -> 10
     *            2：Continuous -> 100
     *            3：Auto -> 1001
     *            4：Host -> 1000
     * @return
     */
    private byte _hd_ts_trigger_mode_se955_to_db(byte ucMode) {
        // Device code to caller mode; for example 0x09 gives 3 and 0x08 gives 4.
        if (0x00 == ucMode) {
            return DB_TRIGGER_MODE_E.DB_TRIGGER_M_LEVEL;
        } else if (CTS_TRIGGER_MODE_E.TRIGGER_MODE_PULSE == ucMode) {
            return DB_TRIGGER_MODE_E.DB_TRIGGER_M_PULSE;
        } else if (CTS_TRIGGER_MODE_E.TRIGGER_MODE_CONTINUOUS == ucMode) {
            return DB_TRIGGER_MODE_E.DB_TRIGGER_M_CONTINUOUS;
        } else if (CTS_TRIGGER_MODE_E.TRIGGER_MODE_AUTOSENS == ucMode) {
            return DB_TRIGGER_MODE_E.DB_TRIGGER_M_AUTOSENS;
        } else if (CTS_TRIGGER_MODE_E.TRIGGER_MODE_HOST == ucMode) {
            return DB_TRIGGER_MODE_E.DB_TRIGGER_M_HOST;
        } else if (CTS_TRIGGER_MODE_E.TRIGGER_MODE_KEY_CONTINUOUS == ucMode) {
            return DB_TRIGGER_MODE_E.DB_TRIGGER_M_KEY_CONTINUOUS;
        } else if (CTS_TRIGGER_MODE_E.TRIGGER_MODE_KEY_AUTOSENS == ucMode) {
            return DB_TRIGGER_MODE_E.DB_TRIGGER_M_KEY_AUTOSENS;
        }
        // Any device code without an entry, such as blink 0x07, is reported as level (0).
        return DB_TRIGGER_MODE_E.DB_TRIGGER_M_LEVEL;
    }

    /**
     * 数据库格式触发模式转换到 SE955 触发模式
     * @param ucMode
     * @return
     */
    private byte _hd_ts_trigger_mode_db_to_se955(byte ucMode) {
        // Caller mode to device code; for example 4 gives 0x08 and 5 gives 0x0A.
        if (DB_TRIGGER_MODE_E.DB_TRIGGER_M_LEVEL == ucMode) {
            return CTS_TRIGGER_MODE_E.TRIGGER_MODE_LEVEL;
        } else if (DB_TRIGGER_MODE_E.DB_TRIGGER_M_PULSE == ucMode) {
            return CTS_TRIGGER_MODE_E.TRIGGER_MODE_PULSE;
        } else if (DB_TRIGGER_MODE_E.DB_TRIGGER_M_CONTINUOUS == ucMode) {
            return CTS_TRIGGER_MODE_E.TRIGGER_MODE_CONTINUOUS;
        } else if (DB_TRIGGER_MODE_E.DB_TRIGGER_M_AUTOSENS == ucMode) {
            return CTS_TRIGGER_MODE_E.TRIGGER_MODE_AUTOSENS;
        } else if (DB_TRIGGER_MODE_E.DB_TRIGGER_M_HOST == ucMode) {
            return CTS_TRIGGER_MODE_E.TRIGGER_MODE_HOST;
        } else if (DB_TRIGGER_MODE_E.DB_TRIGGER_M_KEY_CONTINUOUS == ucMode) {
            return CTS_TRIGGER_MODE_E.TRIGGER_MODE_KEY_CONTINUOUS;
        } else if (DB_TRIGGER_MODE_E.DB_TRIGGER_M_KEY_AUTOSENS == ucMode) {
            return CTS_TRIGGER_MODE_E.TRIGGER_MODE_KEY_AUTOSENS;
        }
        // Values without an entry go out as level, 0x00.
        return CTS_TRIGGER_MODE_E.TRIGGER_MODE_LEVEL;
    }

    /*
        返回以0结尾的数据长度
     */
    private int strlen(byte[] pChar) {
        // Returns the index of the first zero byte, or the array length when there is none, so a
        // field filled to capacity reports its full size.
        int i = 0;
        while (i < pChar.length) {
            if (pChar[i] == 0) {
                return i;
            }
            ++i;
        }
        return i;
    }
}
