/*
 * Connects a USB HID device to app-side listeners. A bound client supplies the connection and
 * endpoints, and a pooled reader thread pulls 64-byte reports. One HandlerThread parses those
 * reports, writes outgoing packets and fires the reassembly timeout. Incoming reports whose first
 * byte is 2 carry a payload from offset 5, which is appended to a shared buffer until byte 63
 * marks the last report; the whole message is then delivered as text and as raw bytes. Outgoing
 * data is split into 64-byte packets framed as 0xFD, length, 0xFF, payload, with a continuation
 * flag in byte 63. Call setmDeviceConnection and setOninitListener before readHIDData.
 */
package com.cynefen.hidlib.service;

import android.app.Service;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.cynefen.hidlib.HidLibConfig;
import com.cynefen.hidlib.callback.HIDDataListener;
import com.cynefen.hidlib.callback.HIDOpenListener;
import com.cynefen.hidlib.callback.HIDSequenceNumberListener;
import com.cynefen.hidlib.util.BleLog;
import com.cynefen.hidlib.util.HexUtil;
import com.cynefen.hidlib.util.StringFormat;
import com.cynefen.hidlib.util.ThreadManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Bound service whose binder, MyBind, owns the worker thread, so all device I/O goes through the
 * object returned by onBind.
 */
public class HIDService extends Service {
    public static final String TAG = "HIDservice_tag";
    private HIDOpenListener mHIDOpenListener;
    private HIDDataListener mHIDDataListener;
    private HIDSequenceNumberListener mHidSequenceNumberListener;
    /**
     * Reader loop started by readHIDData; dropping this reference does not stop it, because the
     * loop only ends when mDeviceConnection becomes null.
     */
    private Runnable mRrunnable;

    //HID
    private UsbManager mUsbManager;
    private UsbDevice mUsbDevice;
    private UsbInterface mInterface;
    private UsbEndpoint mUsbEndpointIn;
    private UsbEndpoint mUsbEndpointOut;
    private MyBind myBind;

    // 获取到的发来的数据
    private byte[] readData = new byte[64];
    private UsbDeviceConnection mDeviceConnection;
    /** 用于存储拆包通过序列--1号拓展协议获取的总命令 */
    private volatile byte[] bigPackageData = new byte[0];
    /** 记录使用M命令数量，只有一条有效 */
    private volatile int snCount = 0;
    private int currentEvent;
    private String receiveMessage;
    private boolean isAll;
    @Override
    public void onCreate() {
        super.onCreate();
        myBind = new MyBind();
        BleLog.d(TAG, "onCreate:HIDService ");

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Resetting here means a reply is treated as a sequence number only after
        // getSequenceNumber has been called on this binding.
        snCount = 0;
        return myBind;
    }

    @Override
    public void onDestroy() {
        BleLog.d(TAG, "onDestroy:HIDService ");
        super.onDestroy();
        if (mRrunnable != null) {
            mRrunnable = null;
        }
        // The interface is released before the connection closes; clearing mDeviceConnection
        // further down is what makes the reader loop's while condition fail.
        if (mDeviceConnection != null) {
            if (mInterface != null) {
                mDeviceConnection.releaseInterface(mInterface);
                mInterface = null;
            }
            mDeviceConnection.close();
            if (myBind != null && myBind.usbRequest != null) {
                myBind.usbRequest.close();
                myBind.usbRequest = null;
            }
        }
        if (mUsbDevice != null) {
            mUsbDevice = null;
        }
        if (mUsbManager != null) {
            mUsbManager = null;
        }
        if (myBind != null) {
            if (myBind.handlerThread != null) {
                // Looper.quit discards any queued sends, reports and pending timeouts.
                myBind.handlerThread.quit();
            }
            myBind = null;
        }
        if (mDeviceConnection != null) {
            mDeviceConnection = null;
        }
        // Reports status 3, the same value as ConnectCostant.COMMUNICATION_CLOSE.
        if (mHIDOpenListener != null) {
            HidLibConfig.hidStatus = 3;
            mHIDOpenListener.openError(3);
        }
        if (mHIDDataListener != null) {
            mHIDDataListener = null;
        }

    }

    /**
     * Binder handed to clients; its single Handler serialises report parsing, USB writes and the
     * reassembly timeout on one thread.
     */
    public class MyBind extends Binder {

        static final int SEND_MESSAGE_REQUEST = 2;
        static final int SEND_MESSAGE_BULK = 3;
        static final int HANDLE_DELAY_MESSAGE = 4;
        static final int READ_TYPE_FILE = 101;
        static final int HANDLE_MESSAGE = 1;
        static final int READ_TYPE_REQUEST = 102;
        static final int READ_TYPE_MESSAGE_BULK = 103;
        public HandlerThread handlerThread;
        private boolean hoverMode;
        /**
         * Both directions use 64-byte reports; an outgoing packet carries SENDLENGTH - 4 = 60
         * payload bytes, at offsets 3 to 62.
         */
        static final int SENDLENGTH = 64;
        static final int MAXLENGTH = 64;
        private boolean sequenceStatus = true;
        /**
         * Chooses the read path in the reader loop; it starts as READ_TYPE_REQUEST, so the
         * UsbRequest path runs unless it is changed.
         */
        private int readType = READ_TYPE_REQUEST;
        private Handler handler;
        private byte currentSequence;
        private UsbRequest usbRequest;
        private ByteBuffer byteBuffer;
        private byte[] localBuffer;
        private byte[] sendBuffer;
        private byte[] lastData;

        /**
         * Must be called before readHIDData, which returns early while the connection is null.
         */
        public void setmDeviceConnection(UsbDeviceConnection mDeviceConnection) {
            HIDService.this.mDeviceConnection = mDeviceConnection;
        }


        public void setOninitListener(HIDOpenListener listener, HIDDataListener hidDataListener) {
            mHIDOpenListener = listener;
            mHIDDataListener = hidDataListener;
        }

        /**
         * Runs on the handler thread and is synchronized on the binder, the same lock
         * getSequenceNumber uses for snCount; it drops null reports, reports shorter than 64 bytes
         * and reports whose first byte is not 2.
         */
        private synchronized void handleHIDData(byte[] receivedBuffer) {
            if (receivedBuffer == null) {
                return;
            }
            if (receivedBuffer.length < 64) {
                return;
            }
            if (receivedBuffer[0] != 2) {
                return;
            }
            // Byte 1 holds the payload length and the payload starts at index 5, so byte 1 = 10
            // copies bytes 5 to 14; a negative length, or one above 59 for a 64-byte report, drops
            // the report.
            int[] validDataLength = {1, 5};
            byte tmpValidLength = receivedBuffer[validDataLength[0]];
            if (tmpValidLength < 0 || tmpValidLength > receivedBuffer.length - validDataLength[1]) {
                return;
            }
            byte[] tmpValidData = new byte[tmpValidLength];
            System.arraycopy(receivedBuffer, validDataLength[1], tmpValidData, 0, tmpValidLength);

            bigPackageData = StringFormat.concat(bigPackageData, tmpValidData);

            // Byte 63 is the continuation flag: 0 ends the message and 1 means more follow; any
            // other value appends the payload but leaves the timer untouched.
            int[] EndDealLocationSign = {63, 0};
            boolean isEndEventReport =
                    (receivedBuffer[EndDealLocationSign[0]] == EndDealLocationSign[1]);
            if (isEndEventReport) {
                //处理最后一包数据
                boolean isSN = (tmpValidLength > 8) && (tmpValidData[4] == -95) && (tmpValidData[5] == -93) && (tmpValidData[6] == -74) && (tmpValidData[7] == -127);
                if ((snCount > 0) && isSN) {
                    snCount--;
                    // Payload byte 3 holds a total length and the data starts at offset 8, with
                    // data length = total - 6; for example, total 10 gives 4 bytes from offsets 8
                    // to 11, which needs at least 12 payload bytes or the reply is dropped.
                    int dataStartIndex = 8;
                    int describeLength = 3;
                    byte totalLength = tmpValidData[describeLength];
                    if (totalLength < 6 || totalLength - 6 > tmpValidLength - dataStartIndex) {
                        return;
                    }
                    byte[] returnData = new byte[totalLength - 6];
                    System.arraycopy(tmpValidData, dataStartIndex, returnData, 0, totalLength - 6);
                    // 去重后的副本，仅用于日志输出
                    byte[] deduplicatedData = returnData;
                    int lastDeletedIndex = -1;
                    // Scans from the end towards index 1 so that a deletion never shifts indices
                    // still to be checked; the last two positions are skipped, and
                    // lastDeletedIndex skips the byte just before a removal, so each doubled 0x10
                    // shrinks to a single one.
                    for (int i = returnData.length; i > 0; i--) {
                        //删除冗余字节
                        if ((i >= totalLength - 7)
                                || (lastDeletedIndex == i + 1)) {
                            continue;
                        }
                        //查找重复
                        if ((returnData[i] == 0x10) && (returnData[i + 1] == 0x10)) {
                            //删除前面的
                            deduplicatedData = StringFormat.delete(i, deduplicatedData);
                            //记录删除
                            lastDeletedIndex = i;
                        }
                    }
                    BleLog.d(TAG, "UsbRequest: receive " + StringFormat.bytes2String(deduplicatedData, HidLibConfig.format));
                    // The listener gets the bytes without deduplication, together with their
                    // count.
                    if (mHidSequenceNumberListener != null) {
                        mHidSequenceNumberListener.onSequenceNumberReceived(returnData, totalLength - 6);
                    }
                    // Clearing the buffer and the pending timeout makes the next message start
                    // empty.
                    bigPackageData = new byte[0];
                    handler.removeMessages(HANDLE_DELAY_MESSAGE);
                } else {
                    BleLog.d(TAG, "deduplicateValidData: "+HexUtil.formatHexString(receivedBuffer));
                    // Any other last report delivers the whole accumulated buffer at once, flagged
                    // as not timed out.
                    deduplicateValidData(false);
                }
            } else if (receivedBuffer[EndDealLocationSign[0]] == 1) {
                //没到最后一包数据，每次到之后通过handler更新延时，实现超时
                handler.removeMessages(HANDLE_DELAY_MESSAGE);
                // Removing before re-posting keeps at most one timeout pending, measured in
                // milliseconds from the latest continuation report.
                handler.sendEmptyMessageDelayed(HANDLE_DELAY_MESSAGE, HidLibConfig.timelone);
            }
        }

        /**
         * Delivers the accumulated buffer unchanged: a copy goes to onDataReceived as text in
         * HidLibConfig.format and to onOriginalDataReceived as raw bytes, flagged 0x01 when the
         * timeout fired and 0x00 at a normal end.
         */
        synchronized void deduplicateValidData(boolean isDelayMessage) {
            int length = bigPackageData.length;
            byte[] data = new byte[length];
            System.arraycopy(bigPackageData, 0, data, 0, bigPackageData.length);
            BleLog.d(TAG, "UsbRequest: receive:deduplicatedValidLength " + bigPackageData.length);
            String receive = StringFormat.bytes2String(data, HidLibConfig.format);
            BleLog.d(TAG, "UsbRequest: length:" + receive.length() + "  receive:" + receive);
            if (mHIDDataListener != null) {
                mHIDDataListener.onDataReceived(isDelayMessage?(byte) 0x01:(byte) 0x00, receive);
                mHIDDataListener.onOriginalDataReceived(isDelayMessage?(byte) 0x01:(byte) 0x00, data, length);
            }
            // Removing the timeout keeps it from later delivering an empty buffer.
            handler.removeMessages(HANDLE_DELAY_MESSAGE);
            bigPackageData = new byte[0];

        }

        MyBind() {

            // The looper thread exists from construction, so messages can be posted before
            // readHIDData runs.
            handlerThread = new HandlerThread("handlerThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case HANDLE_MESSAGE:
                            // Each report arrives as its own 64-byte array, so the reader cannot
                            // overwrite it while it is parsed here.
                            byte[] readData = (byte[]) msg.obj;
                            handleHIDData(readData);
                            break;
                        // Copies the packet into a 64-byte buffer and queues it asynchronously on
                        // a new UsbRequest bound to the out endpoint; the log records whether
                        // queuing succeeded.
                        case SEND_MESSAGE_REQUEST: {
                            byte[] sendMessage = (byte[]) msg.obj;
                            ByteBuffer SrequestBuffer = ByteBuffer.allocate(SENDLENGTH);
                            UsbRequest requestSend = new UsbRequest();
                            SrequestBuffer.put(sendMessage);
                            if (mDeviceConnection != null && mUsbEndpointOut != null) {
                                requestSend.initialize(mDeviceConnection, mUsbEndpointOut);
                                BleLog.d(TAG, "SendDataToDevice: " + requestSend.queue(SrequestBuffer, SENDLENGTH)
                                        + "        SendDataToDevice: " + HexUtil.formatHexString(sendMessage));
                            }
                            break;
                        }
                        case SEND_MESSAGE_BULK: {
                            byte[] sendMessage = (byte[]) msg.obj;
                            if (mDeviceConnection != null && mUsbEndpointOut != null) {
                                // Synchronous write with a 66 ms timeout; ret is the number of
                                // bytes transferred, or negative on failure.
                                int ret = mDeviceConnection.bulkTransfer(mUsbEndpointOut, sendMessage, sendMessage.length, 66);
                                BleLog.d(TAG, "SEND_MESSAGE_BULK ret: " + ret + "        sendMessage: " + HexUtil.formatHexString(sendMessage));
                            }
                            break;
                        }
                        case HANDLE_DELAY_MESSAGE:
                            // The timeout fired, so whatever partial message has accumulated is
                            // flushed and flagged as delayed.
                            deduplicateValidData(true);
                            break;
                    }
                }
            };
        }

        private String controlTransferMessage;
        private ArrayList<Byte> arrayAllList;
        private int allListSize;
        private int controlCode;

        /**
         * 圈一圈读或者使用bulkTransfer 读
         */
        void readHIDData(UsbEndpoint endPointOut, UsbEndpoint endPointIn) {
            // The endpoints are stored before the null check, so the send cases can still use the
            // out endpoint even if reading never starts.
            mUsbEndpointOut = endPointOut;
            mUsbEndpointIn = endPointIn;
            if (HIDService.this.mDeviceConnection == null) {
                BleLog.d(TAG, "UsbRequest: 通讯过程请检查USB设备连接");
                return;
            }
            arrayAllList = new ArrayList<>();

            // Runs on a ThreadManager pool thread so the blocking USB wait stays off the handler
            // thread; every report read is posted to the handler.
            mRrunnable = new Runnable() {
                @Override
                public void run() {
                    BleLog.d(TAG, "readHIDThread: 启动，准备读取数据");

                    if ((readType == READ_TYPE_REQUEST) && mDeviceConnection != null) {
                        usbRequest = new UsbRequest();
                        usbRequest.initialize(HIDService.this.mDeviceConnection, endPointIn);
                        byteBuffer = ByteBuffer.allocate(MAXLENGTH);
                    }

                    // Reports status 2, the same value as ConnectCostant.COMMUNICATION_OPEN, 100
                    // ms after the reader starts.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mHIDOpenListener != null) {
                                HidLibConfig.hidStatus = 2;
                                mHIDOpenListener.openSuccess(2);
                            }
                        }
                    }, 100);

                    try {
                        // Repeats until onDestroy clears mDeviceConnection; any exception ends the
                        // loop with only a log line.
                        while (mDeviceConnection != null) {
                            if ((readType == READ_TYPE_REQUEST) && usbRequest != null) {
                                usbRequest.queue(byteBuffer, MAXLENGTH);
                                // requestWait blocks until any request on the connection
                                // completes, and only this read's completion is handled; the 64
                                // bytes are copied because the next queue call reuses byteBuffer's
                                // array.
                                if (mDeviceConnection != null && mDeviceConnection.requestWait() == usbRequest) {
                                    readData = byteBuffer.array();
                                    BleLog.d(TAG, "read usbRequest: " + HexUtil.formatHexString(readData));

                                    byte[] readDataPackage = new byte[MAXLENGTH];
                                    System.arraycopy(readData, 0, readDataPackage, 0, MAXLENGTH);
                                    Message message = Message.obtain();
                                    message.what = HANDLE_MESSAGE;
                                    message.obj = readDataPackage;
                                    handler.sendMessage(message);
                                }
                            } else if (readType == READ_TYPE_MESSAGE_BULK) {
                                // Blocking bulk read with a 66 ms timeout; only a positive byte
                                // count forwards the buffer, and a fresh array on each pass needs
                                // no copy.
                                if (mUsbEndpointIn != null) {
                                    byte[] buff = new byte[MAXLENGTH];
                                    int readResult = mDeviceConnection.bulkTransfer(mUsbEndpointIn,    // 接收端点
                                            buff,    // 数据接收缓冲区
                                            MAXLENGTH,        // 缓冲区大小
                                            66); // 超时时间
                                    if (readResult > 0) {
                                        BleLog.d(TAG, "read bulkTransfer: " + HexUtil.formatHexString(buff));
                                        Message message = Message.obtain();
                                        message.what = HANDLE_MESSAGE;
                                        message.obj = buff;
                                        handler.sendMessage(message);
                                    }
                                }
                            }
                            Thread.sleep(0);
                        }
                        BleLog.d(TAG, "run mDeviceConnection: null");
                    } catch (RuntimeException e) {
                        BleLog.d(TAG, " Exception " + e.getMessage());
                    } catch (Exception e) {
                        BleLog.d(TAG, " Exception " + e.getMessage());
                    }
                }
            };
            // Calling readHIDData again starts a second loop on the pool and replaces mRrunnable
            // and the read request.
            ThreadManager.getThreadPollProxy().execute(mRrunnable);
        }

        /** 获取序列--1号拓展协议内容 */
        public void getSequenceNumber(HIDSequenceNumberListener l) {
            // Needs an open connection; each call replaces the listener, so only the latest one is
            // notified.
            if (mDeviceConnection == null) {
                return;
            }
            mHidSequenceNumberListener = l;
            /* 查询序列号 */
            synchronized (this) {
                // Updated under the binder's lock, the same lock handleHIDData holds while
                // decrementing the count.
                snCount += 1;
            }
            byte[] commandData = new byte[]{
                    (byte) 0x10, (byte) 0x02, (byte) 0x00, (byte) 0x06, (byte) 0xA3,
                    (byte) 0xA1, (byte) 0xB6, (byte) 0x01, (byte) 0x92, (byte) 0x09, (byte) 0x10, (byte) 0x03};

            // Wraps the 12-byte command in one final packet: 0xFD, length 12, 0xFF, command at
            // offsets 3 to 14, zeros after, and byte 63 = 0.
            byte[] postData = new byte[MAXLENGTH];
            postData[0] = (byte) 0xFD;
            postData[1] = (byte) commandData.length;
            postData[2] = (byte) 0xFF;
            for (int i = 3, j = 0; j < commandData.length; i++, j++) {
                postData[i] = commandData[j];
            }
            postData[MAXLENGTH - 1] = 0x00;
            Message message = Message.obtain();
            message.obj = postData;
            message.what = MyBind.SEND_MESSAGE_BULK;
            handler.sendMessage(message);
        }

        public void sendData(String data) {


            // Parses a hex string into 60-byte chunks; for example, 130 bytes give two full
            // packets with byte 63 = 1 and a final 10-byte packet with byte 63 = 0.
            if (mDeviceConnection == null) {
                return;
            }
            byte[] src = HexUtil.hexStringToBytes(data);
            int packageSize = src.length;
            int endPackageSize = packageSize % (SENDLENGTH - 4);
            int packageNumber = packageSize / (SENDLENGTH - 4);

            for (int i = 0; i < packageNumber; i++) {
                byte[] packageData = new byte[SENDLENGTH];
                byte[] groupDate = new byte[SENDLENGTH - 4];
                System.arraycopy(src, i * (SENDLENGTH - 4), groupDate, 0, SENDLENGTH - 4);
                packageData[0] = (byte) 0xFD;
                // Full packets carry the total byte count cast to a byte rather than the chunk
                // size, so totals above 127 appear negative and totals above 255 wrap.
                packageData[1] = (byte) packageSize;
                packageData[2] = (byte) 0xFF;
                for (int j = 3, k = 0; k < groupDate.length; j++, k++) {
                    packageData[j] = groupDate[k];
                }
                packageData[SENDLENGTH - 1] = 0x01;
                Message message = Message.obtain();
                message.obj = packageData;
                message.what = MyBind.SEND_MESSAGE_BULK;
                handler.sendMessage(message);
            }
            byte[] packageData = new byte[SENDLENGTH];
            // When the length is an exact multiple of 60, endPackageSize is 0 and a final packet
            // with no payload is still sent to mark the end.
            byte[] groupDate = new byte[endPackageSize];
            System.arraycopy(src, packageNumber * (SENDLENGTH - 4), groupDate, 0, endPackageSize);
            packageData[0] = (byte) 0xFD;
            packageData[1] = (byte) endPackageSize;
            packageData[2] = (byte) 0xFF;
            for (int i = 3, j = 0; j < groupDate.length; i++, j++) {
                packageData[i] = groupDate[j];
            }
            packageData[SENDLENGTH - 1] = 0x00;
            Message message = Message.obtain();
            message.obj = packageData;
            message.what = MyBind.SEND_MESSAGE_BULK;
            // Every packet goes through the handler queue, so packets are written in order on the
            // handler thread.
            handler.sendMessage(message);


        }

    }

}
