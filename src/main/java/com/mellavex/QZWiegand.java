/*
 * Reads card data from and writes data to the /dev/wiegand device. One shared instance does its
 * blocking reads and its writes on a background HandlerThread, then hands each read to a callback
 * on the thread that made the first getInstance call. mVersion picks the record layout in both
 * directions: version 1 uses a raw read of up to 4 bytes, and version 2 uses a 6-byte record whose
 * last byte is the format code. Whichever start or write call ran last sets it. Reading is a
 * self-reposting loop that startReading or startReadingV2 begins and stopReading ends; realese
 * quits the thread and closes the device streams.
 */
package com.mellavex;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class QZWiegand {

    private static final String TAG = QZWiegand.class.getSimpleName();

    private static final int MSG_NEW_DATA = 1;

    private static final int VERSION_1 = 1;
    private static final int VERSION_2 = 2;
    public static final byte WIEGAND_26 = 26;
    public static final byte WIEGAND_32 = 32;
    public static final byte WIEGAND_34 = 34;
    public static final byte WIEGAND_37 = 37;

    private static boolean mHasStartReading;
    private static Handler mUIHandler;
    private static QZWiegand mInstance;

    /**
     * Both streams are opened lazily on the worker thread and stay open across stop and restart
     * until realese.
     */
    private FileOutputStream mWiegandWriteStream = null;
    private FileInputStream mWiegandReadStream = null;

    private Context mContext;
    private QZWiegandCallBack mCallBack;
    private QZWiegandCallBackV2 mCallBackV2;

    private HandlerThread mHandlerThread;
    private MyHandler mHandler;
    private int mVersion;

    private QZWiegand(Context context) {
        mContext = context;

        // Created without a Looper, so deliveries run on the thread that made the first
        // getInstance call.
        mUIHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                if (msg.what != MSG_NEW_DATA) {
                    return;
                }
                byte[] data = (byte[]) msg.obj;
                int format = msg.arg1;
                // The version is checked at delivery time, and null data is dropped, which is what
                // happens to a version 2 record with an unknown format code.
                if (mVersion == VERSION_1 && mCallBack != null && data != null) {
                    mCallBack.onNewData(data);
                } else if (mCallBackV2 != null && data != null) {
                    mCallBackV2.onNewDataV2(data, format);
                }
            }
        };

        mHandlerThread = new HandlerThread("WiegandReading");
        mHandlerThread.start();

        mHandler = new MyHandler(mHandlerThread.getLooper());
        mHasStartReading = false;
        mVersion = VERSION_1;
    }

    protected class MyHandler extends Handler {

        public static final int MSG_START_READING = 1;
        public static final int MSG_STOP_READING = 2;
        public static final int MSG_WRITE_DATA = 3;

        /**
         * Cleared on stop and when the device node is missing, so the next start checks for the
         * node again.
         */
        private File mWiegand = null;
        /**
         * Holds only the latest pending write; a second write arriving before the flush replaces
         * the first.
         */
        private byte[] mWriteBuffer = null;
        /**
         * Set at the first read and cleared only by MSG_STOP_READING, so during a reading session
         * every write waits for the loop to flush it.
         */
        private boolean mReading = false;

        public MyHandler(Looper looper) {
            super(looper);
        }

        /**
         * Each MSG_START_READING flushes any pending write, does one blocking read, delivers the
         * result, flushes again, then queues itself again after 10 ms. The loop runs until
         * MSG_STOP_READING removes the queued message or mUIHandler is null.
         */
        public void handleMessage(Message mssage) {

            switch (mssage.what) {
                case MSG_START_READING:
                    if (mWiegand == null) {
                        mWiegand = new File("/dev/wiegand");
                    }

                    // With no device node the loop stops without reposting while mHasStartReading
                    // stays true, so further start calls are refused until stopReading.
                    if (!mWiegand.exists()) {
                        mWiegand = null;
                        Log.e(TAG, "The wiegand file isn't exist.");
                        break;
                    }

                    if (mWiegandReadStream == null) {
                        try {
                            mWiegandReadStream = new FileInputStream(mWiegand);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            // Returning here also ends the loop, because nothing is reposted.
                            return;
                        }
                    }

                    byte[] readBuffer;
                    // Version 1 reads up to 4 bytes; version 2 reads the same 6-byte record that
                    // writeV2 builds.
                    if (mVersion == VERSION_1){
                         readBuffer = new byte[4];
                    }else{
                         readBuffer = new byte[6];
                    }
                    // A write queued while the last read blocked goes out before the next one.
                    checkAndWriteData();
                    mReading = true;
                    // An IOException sets readRet to 0 and end of stream gives -1, so neither
                    // delivers anything, yet the loop still goes on.
                    int readRet = 1;
                    try {
                        readRet = mWiegandReadStream.read(readBuffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                        readRet = 0;
                    }

                    // Copied to a local because realese may null the field from another thread; a
                    // null handler means no delivery and no repost, which ends the loop.
                    Handler uiHandler = mUIHandler;
                    if (uiHandler != null) {
                        if (mVersion == VERSION_1 && readRet > 0) {
                            byte[] temp = new byte[readRet];
                            System.arraycopy(readBuffer, 0, temp, 0, readRet);
                            uiHandler.sendMessage(uiHandler
                                    .obtainMessage(MSG_NEW_DATA, (readRet == 3 ? WIEGAND_26
                                            : WIEGAND_34), 0, temp));
                        } else if (readRet > 0) {
                            byte[] temp = null;
                            // Example: a record ending in 26 delivers its first 3 bytes, 32 or 34
                            // its first 4, and 37 its first 5; any other code logs an error and
                            // sends null data, which the UI handler drops.
                            int format = readBuffer[5] & 0xff;
                            switch (format) {
                                case WIEGAND_26:
                                    temp = new byte[3];
                                    System.arraycopy(readBuffer, 0, temp, 0, 3);
                                    break;
                                case WIEGAND_32:
                                case WIEGAND_34:
                                    temp = new byte[4];
                                    System.arraycopy(readBuffer, 0, temp, 0, 4);
                                    break;
                                case WIEGAND_37:
                                    temp = new byte[5];
                                    System.arraycopy(readBuffer, 0, temp, 0, 5);
                                    break;
                                default:
                                    Log.e(TAG, "Error wiegand length.");
                                    break;
                            }

                            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_NEW_DATA, format, 0, temp));
                        }
                        checkAndWriteData();
                        // Stop and write messages queued during the read or this pause sit ahead
                        // of the repost, so they are handled before the next read.
                        SystemClock.sleep(10);
                        sendEmptyMessage(MSG_START_READING);
                    }
                    break;
                case MSG_STOP_READING:
                    // Removing the queued read request ends the loop; a read already blocking must
                    // return first, since both run on the worker thread.
                    if (hasMessages(MSG_START_READING)) {
                        removeMessages(MSG_START_READING);
                    }
                    mWiegand = null;
                    mReading = false;
                    break;
                case MSG_WRITE_DATA:
                    mWriteBuffer = (byte[]) mssage.obj;
                    // Outside a reading session the data goes out at once; inside one, the loop
                    // sends it just before or just after its next read.
                    if (!mReading) {
                        checkAndWriteData();
                    }
                default:
                    break;
            }
        }

        /**
         * Opens the write stream on first use; the buffer is cleared even when the write fails, so
         * failed data is not retried.
         */
        private void checkAndWriteData() {

            if (mWriteBuffer == null) {
                return;
            }

            try {
                if (mWiegandWriteStream == null) {
                    mWiegandWriteStream = new FileOutputStream("/dev/wiegand");
                }
                mWiegandWriteStream.write(mWriteBuffer);
                mWiegandWriteStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mWriteBuffer = null;
        }
    }

    public static QZWiegand getInstance(Context context) {

        if (mInstance == null) {
            mInstance = new QZWiegand(context);
        }
        return mInstance;
    }

    public boolean write(byte[] bytes) {
        // The bytes are copied so later changes to the caller's array do not alter the queued
        // write. Setting mVersion to 1 also changes how a running read loop sizes its buffer and
        // parses records.
        final int len = bytes.length;
        final byte[] data = new byte[len];
        mVersion = VERSION_1;

        System.arraycopy(bytes, 0, data, 0, len);
        mHandler.sendMessage(mHandler.obtainMessage(MyHandler.MSG_WRITE_DATA, data));
        return true;
    }

    public boolean writeV2(byte[] bytes, int format) {
        if (format != WIEGAND_26 && format != WIEGAND_32
                && format != WIEGAND_34 && format != WIEGAND_37) {
            return false;
        }
        mVersion = VERSION_2;
        byte[] data = new byte[6];
        // At most 5 data bytes are copied, so byte 5 always carries the format, e.g.
        // {0x12,0x34,0x56} with WIEGAND_26 becomes {0x12,0x34,0x56,0,0,26}.
        System.arraycopy(bytes, 0, data, 0, bytes.length < 6 ? bytes.length : 5);

        data[5] = (byte) (format & 0x00FF);
        mHandler.sendMessage(mHandler.obtainMessage(MyHandler.MSG_WRITE_DATA, data));
        return true;
    }

    /**
     * Only one session runs at a time, whichever of the two start methods began it.
     */
    public boolean startReading(QZWiegandCallBack callBack) {
        if (mHasStartReading) {
            Log.e(TAG, "The wiegand reading has been started.");
            return false;
        }
        mVersion = VERSION_1;
        mCallBack = callBack;
        mHasStartReading = true;
        mHandler.sendEmptyMessage(MyHandler.MSG_START_READING);
        return true;
    }

    public boolean startReadingV2(QZWiegandCallBackV2 callBackV2) {

        if (mHasStartReading) {
            Log.e(TAG, "The wiegand reading has been started.");
            return false;
        }
        mVersion = VERSION_2;
        mCallBackV2 = callBackV2;
        mHasStartReading = true;
        mHandler.sendEmptyMessage(MyHandler.MSG_START_READING);

        return true;
    }

    public void stopReading() {

        if (!mHasStartReading) {
            return;
        }

        mHasStartReading = false;
        // Deliveries not yet run are discarded, and the callbacks are cleared below, so a record
        // delivered later is dropped.
        if (mUIHandler.hasMessages(MSG_NEW_DATA)) {
            mUIHandler.removeMessages(MSG_NEW_DATA);
        }

        // The stop is queued to the worker, so it takes effect only after any read in progress
        // returns.
        mHandler.sendEmptyMessage(MyHandler.MSG_STOP_READING);
        mCallBack = null;
        mCallBackV2 = null;
    }

    public interface QZWiegandCallBack {
        public void onNewData(byte[] data);

    }

    public interface QZWiegandCallBackV2 {
        public void onNewDataV2(byte[] data, int format);

    }

    /**
     * Ends the worker thread and closes both streams. mInstance is cleared, so the next
     * getInstance creates a new object.
     */
    public void realese() {
        mInstance = null;
        mHandler = null;
        // With mUIHandler null, the read loop stops reposting after its current read.
        mUIHandler = null;
        mHandlerThread.quit();
        mHandlerThread = null;

        try {
            if (mWiegandWriteStream != null) {
                mWiegandWriteStream.close();
                mWiegandWriteStream = null;
            }

            if (mWiegandReadStream != null) {
                mWiegandReadStream.close();
                mWiegandReadStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
