/*
 * A single shared JNI bridge to the native reader library. Java calls its native methods to
 * configure the transport, start or stop reading and send NFC or APDU commands. The public on…
 * methods hand incoming events to the registered callback fields, falling back to logcat or a
 * false or null result when none is set. For USB HID, initUsbHid must store the Context before
 * openUsbHid uses it. Registering a CheckCardCB or NfcCmdCB installs idcardCallback as the
 * IdcardCB, and that dispatcher splits card events from NFC events.
 */
package com.lorvevia.sdk;

import android.content.Context;
import android.util.Log;

import com.lorvevia.util.HexUtil;

import java.util.Arrays;

import valrilia.UsbCardReader;

public class EidJni {
    static {
        // Runs once on class load, before any native method can be called; if the library is
        // missing, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("_eididcard_sdk");
    }

    /**
     * The one shared object returned by both inst() and getInst().
     */
    public static EidJni instance = new EidJni();

    /**
     * Each callback field may be null; the matching on… method then logs the event or returns
     * false or null.
     */
    public CheckCardCB checkCardCB;
    public IdcardCB idcardCB;
    public ApduCB apduCB;
    public LogCB logCB;
    public IdcardStatusCB idcardStatusCB;
    public NfcCmdCB nfcCmdCB;
    public RfalExtCB rfalExtCB;
    public HidWriteCB hidWriteCB = null;
    /**
     * Set only by initUsbHid, and used by openUsbHid for UsbCardReader.connect.
     */
    public Context context;


    public static EidJni inst() {
        return instance;
    }

    public native String getSdkVersion();
    public native String getProVersion();
    public native String getProID();
    public native String getSAMID();
    public native String getHardVersion();

    public native String Test(); // test

    /**
     * iotype takes one of the Codes ES_EID_SDK_IOTYPE strings. The helpers below set the transport
     * parameters before calling this.
     */
    public native boolean init(String appID, String iotype);
    public native void release();
    public native boolean connect();
    public native boolean disconnect();
    public native boolean start();
    public native boolean stop();
    public native boolean read();
    public native boolean pause();
    public native boolean resume();
    public native boolean restart();

    /**
     * The helpers below use key 10 (setNfcCmdSwitch) and key 11 (setRfalSwitch), each with a
     * three-byte value and reserved set to 0.
     */
    public native boolean setCfg(int key, int reserved, byte[] value);
    public native boolean setTransDelay(int ms);
    public native boolean setUsbHid(boolean ssHid, int vid, int pid);
    public native boolean setUsbHidIODelay(int ms);
    public native boolean setUart(String dev, int baudrate);
    public native boolean setAppID(String appid);
    public native boolean setAutoSdt(boolean enable);
    public native boolean setImg(boolean rawImg);
    public native boolean setHost(int index, String host, int port);
    public native boolean setHostEnable(int index, boolean enable);
    public native boolean setOnlyReqID(boolean enable);
    public native boolean setPublicKey(int index, String pemKey);
    public native byte[] wltUnpack(byte[] data);

    public native int getStatus();

    public native boolean sendCmd(byte type, byte subType, byte param, byte sdata[], int len);
    public native boolean onApduMode(boolean enable);
    public native boolean onUpdateBegin();
    public native boolean onUpdateData(byte[] data, int size);
    public native boolean onUpdateError();
    public native boolean onUpdateSuccess();
    public native boolean onRestartNfc();
    public native boolean onRfalExtStart(int flags);

    public native boolean update(String fileName);

    public native boolean onHidRead(byte[] data);

    public boolean init(Context context, boolean ssHid, String appid) {
        // Delegates with a fixed vendor and product ID pair.
        return initUsbHid(context, ssHid, appid, 0x0483, 0xE806);
    }
    /**
     * The order is needed: the Context is stored first for openUsbHid, and the HID parameters are
     * set before init. The setUsbHid result is ignored, so only init's result is returned.
     */
    public boolean initUsbHid(Context context, boolean ssHid, String appid, int vid, int pid) {
        this.context = context;
        setUsbHid(ssHid, vid, pid);
        return init(appid, Codes.ES_EID_SDK_IOTYPE_USBHID);
    }
    public boolean initUart(String appid, String dev, int baudrate) {
        // The setUart result is ignored; only init's result is returned.
        setUart(dev, baudrate);
        return init(appid, Codes.ES_EID_SDK_IOTYPE_UART);
    }
    public boolean initBle(String appid) {
        return init(appid, Codes.ES_EID_SDK_IOTYPE_BLE);
    }
    /**
     * Counts STARTING, RUNNING and PAUSE as started, so a paused reader gives true here.
     */
    public boolean isStart() {
        int status = getStatus();
        return status >= Codes.ES_IDCARD_STARTING;
    }

    /**
     * All three send type 0x01 and param 0x11, with the subType choosing the technology: 0x00 for
     * A, 0x10 for B and 0x50 for V. The length is taken from buffer.length, so a null buffer
     * throws NullPointerException.
     */
    public boolean sendNfcACmd(byte[] buffer) {
        return  sendCmd((byte)0x01, (byte)0x00, (byte)0x11, buffer, buffer.length);
    }
    public boolean sendNfcBCmd(byte[] buffer) {
        return  sendCmd((byte)0x01, (byte)0x10, (byte)0x11, buffer, buffer.length);
    }
    public boolean sendNfcVCmd(byte[] buffer) {
        return  sendCmd((byte)0x01, (byte)0x50, (byte)0x11, buffer, buffer.length);
    }
    /**
     * APDU sends use subType 0x20 for A, 0x30 for B and 0x51 for V, and pass chn as the param
     * byte. The overloads without chn use channel 0.
     */
    public boolean sendApduNfcA(byte chn, byte[] buffer) {
        return  sendCmd((byte)0x01, (byte)0x20, chn, buffer, buffer.length);
    }
    public boolean sendApduNfcB(byte[] buffer) {
        return sendApduNfcB((byte) 0x00, buffer);
    }
    public boolean sendApduNfcB(byte chn, byte[] buffer) {
        return  sendCmd((byte)0x01, (byte)0x30, chn, buffer, buffer.length);
    }
    public boolean sendApduNfcV(byte chn, byte[] buffer) {
        return  sendCmd((byte)0x01, (byte)0x51, chn, buffer, buffer.length);
    }
    public boolean sendApduNfcA(byte[] buffer) {
        return sendApduNfcA((byte)0x00, buffer);
    }

    /**
     * Builds {type, subType, 1 or 0}; for example, enabling NFCV gives {3, 0, 1}, sent as config
     * key 10.
     */
    public boolean setNfcCmdSwitch(byte type, byte subType, boolean enable) {
        byte[] cmd = new byte[3];
        cmd[0] = type;
        cmd[1] = subType;
        cmd[2] = enable ? (byte)1 : (byte)0;
        return setCfg(10, 0, cmd);
    }
    /**
     * Same three-byte layout as setNfcCmdSwitch, sent under config key 11.
     */
    public boolean setRfalSwitch(byte rfal, byte tech, boolean enable) {
        byte[] flags = new byte[3];
        flags[0] = rfal;
        flags[1] = tech;
        flags[2] = enable ? (byte)1 : (byte)0;
        return setCfg(11, 0, flags);
    }

    //////////////////////////////////////////////////////////////////////////
    // HID控制
    public boolean onHidWrite(byte[] data) {
        // Returns false when no HID writer is registered, so the write is reported as failed
        // rather than dropped silently.
        if (hidWriteCB != null) {
            return hidWriteCB.write(data);
        }
        return false;
    }
    // USB控制
    public int openUsbHid(int vid, int pid) {
        // Creates the shared UsbCardReader on first use, checking again inside the lock so that
        // two threads cannot both create one.
        if (UsbCardReader.instance == null) {
            synchronized (UsbCardReader.class) {
                if (UsbCardReader.instance == null) {
                    UsbCardReader.instance = new UsbCardReader();
                }
            }
        }
        UsbCardReader reader = UsbCardReader.instance;
        if (!reader.connect(context, vid, pid)) {
            // 0 signals that the connection failed; on success the reader's file descriptor is
            // returned.
            return 0;
        }
        return reader.getFileDescriptor();
    }
    public void closeUsbHid() {
        // Ensures a reader exists so close always has an instance to act on, even before any open.
        if (UsbCardReader.instance == null) {
            synchronized (UsbCardReader.class) {
                if (UsbCardReader.instance == null) {
                    UsbCardReader.instance = new UsbCardReader();
                }
            }
        }
        UsbCardReader reader = UsbCardReader.instance;
        reader.close();
    }
    public void setHidWriteCB(HidWriteCB hidCB) {
        hidWriteCB = hidCB;
    }
    public void setLogCB(LogCB cb) {
        logCB = cb;
    }
    public void setIdcardCB(IdcardCB cb) {
        idcardCB = cb;
    }
    public void setCheckCardCB(CheckCardCB cb) {
        checkCardCB = cb;
        // Replaces any IdcardCB set earlier with the dispatcher. Calling setIdcardCB afterwards
        // bypasses CheckCardCB and NfcCmdCB routing.
        setIdcardCB(idcardCallback);
    }
    public void setIdcardStatusCB(IdcardStatusCB cb) {
        idcardStatusCB = cb;
    }
    public void setNfcCmdCB(NfcCmdCB cb) {
        nfcCmdCB = cb;
        // Also installs the dispatcher; it reads both checkCardCB and nfcCmdCB, so the two can be
        // registered together.
        setIdcardCB(idcardCallback);
    }
    public void setApduCB(ApduCB cb) {
        apduCB = cb;
    }
    public void setRfalExtCB(RfalExtCB cb) {
        rfalExtCB = cb;
    }

    public static EidJni getInst() {
        return instance;
    }

    // callback
    public void onIdcardCB(int type, byte[] data) {
        // A registered IdcardCB gets the raw event and nothing is logged; otherwise the event is
        // only written to logcat.
        if (idcardCB != null) {
            idcardCB.onNotify(type, data);
            return;
        }
        if (data != null && data.length > 0) {
            Log.i("EidJni", String.format("onIdcardCB: type=%d, data=%s", type, Arrays.toString(data)));
        }
        else {
            Log.i("EidJni", String.format("onIdcardCB: type=%d", type));
        }

    }

    public void onApduCB(byte cmd, byte param, byte[] data) {
        if (apduCB != null) {
            // Always passes (byte)1 as the first argument, ahead of the cmd and param bytes
            // received here.
            apduCB.onNotify((byte)1, cmd, param, data);
        }
        else {
            if (data != null && data.length > 0) {
                Log.i("EidJni", String.format("onApduCB: cmd=%d, param=%d, data=%s", cmd, param, Arrays.toString(data)));
            }
            else {
                Log.i("EidJni", String.format("onApduCB: cmd=%d, param=%d, data=null", cmd, param));
            }
        }
    }

    public void onIdcardStatusCB(int status) {
        if (idcardStatusCB != null) {
            idcardStatusCB.onNotify(status);
        }
        else {
            Log.i("EidJni", String.format("onIdcardStatusCB: type=%d", status));
        }
    }

    public void onLogCB(int type, String log) {
        if (logCB != null) {
            logCB.onLogCB(type, log);
        }
        else {
            // Maps SDK levels onto logcat methods; anything other than INFO, WARN or ERROR logs at
            // debug.
            switch (type) {
                case Codes.ES_LOG_LEVEL_INFO:
                    Log.i("EidJni", log);
                    break;
                case Codes.ES_LOG_LEVEL_WARN:
                    Log.w("EidJni", log);
                    break;
                case Codes.ES_LOG_LEVEL_ERROR:
                    Log.e("EidJni", log);
                    break;
                case Codes.ES_LOG_LEVEL_DEBUG:
                case Codes.ES_LOG_LEVEL_NULL:
                default:
                    Log.d("EidJni", log);
                    break;
            }
        }
    }

    public byte[] onRfalExtCB(byte[] data) {
        // The callback's returned bytes are the reply; null when no handler is set.
        if (rfalExtCB != null) {
            return rfalExtCB.onCmd(data);
        }
        return null;
    }

    // 将证件通知转发给CheckCardCB，NFC通知转发给NfcCmdCB
    public final IdcardCB idcardCallback = (type, data) -> {
        switch (type) {
            case Codes.ESIDCARD_NOTIFY_FIND:
            case Codes.ESIDCARD_NOTIFY_FIND_RF:
                if (checkCardCB != null) {
                    // Only the first byte is used, formatted as a character: 0x41 becomes "A".
                    // Null or empty data throws here.
                    checkCardCB.onNotify(type, String.format("%c", data[0]));
                }
                break;
            case Codes.ESIDCARD_NOTIFY_RF_UID:
            case Codes.ESIDCARD_NOTIFY_UUID:
                if (checkCardCB != null) {
                    // The UID arrives as hex text without spaces.
                    checkCardCB.onNotify(type, HexUtil.Hex2StringNoSpace(data));
                }
                break;
            case Codes.ESIDCARD_NOTIFY_SUCCESS:
            case Codes.ESIDCARD_NOTIFY_REQID:
            case Codes.BANK_NOTIFY_SUCCESS:
                if (checkCardCB != null) {
                    // Bytes are decoded with the platform default charset; null data would throw
                    // here.
                    String idNum = new String(data);
                    checkCardCB.onNotify(type, idNum);
                }
                break;
            case Codes.ESIDCARD_NOTIFY_LEAVE:
            case Codes.ESIDCARD_NOTIFY_RF_SUCCESS:
            default:
                if (checkCardCB != null) {
                    // Unlisted codes, including errors and other BANK codes, reach CheckCardCB as
                    // text, with null data passed on as null.
                    if (data != null) {
                        checkCardCB.onNotify(type, new String(data));
                    }
                    else {
                        checkCardCB.onNotify(type, null);
                    }
                }
                break;

            case Codes.NFC_NOTIFY_FIND:
            case Codes.NFC_NOTIFY_UID:
            case Codes.NFC_NOTIFY_CMD:
            case Codes.NFC_NOTIFY_LEAVE:
            case Codes.NFC_NOTIFY_ERROR:
                // NFC events keep their raw bytes; they are dropped if no NfcCmdCB is set.
                if (nfcCmdCB != null) {
                    nfcCmdCB.onNotify(type, data);
                }
                break;
        }
    };
}
