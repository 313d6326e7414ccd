/*
 * Drives a serial-port card reader. It opens a SerialPort, by default /dev/ttyS1 at 115200, and
 * passes it to native methods of the serialPortReader library, which exchange packets for SAM
 * authentication, ID info and pass-through commands; the Java wrappers parse the replies into
 * ApduPacket. findMyMoudle finds the reader by sending a hardware-info command, first to a saved
 * path and then to each /dev/tty* entry, and saves the path that answers. Opening sets state 3 and
 * closing sets 0, and each change is reported to an optional ReaderStateListener. Firmware writing
 * and boot-mode entry return false; isBootMode relies on readHardwareInfoByte, which also sets
 * readerType.
 */
package com.renletro.reader.serialport;

import android.content.Context;
import android.nfc.tech.NfcB;

import com.renletro.auth.PrefsUtils;
import com.renletro.auth.ReaderStateListener;
import com.renletro.auth.SerialReaderDevice;
import com.renletro.auth.Logger;
import com.renletro.auth.ValueUtil;
import com.renletro.packet.ApduPacket;
import com.renletro.util.HexUtils;
import com.renletro.reader.update.IUpdateProgressListener;
import com.renletro.update.FirmwareUpdater;
import com.garsavan.uartlib.SerialPort;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SerialPortReader implements SerialReaderDevice, FirmwareUpdater {

    private static final String TAG = "SerialPortReader";
    private ReaderStateListener stateAdapter;
    /**
     * 3 after a successful open, 0 after close; state() returns it.
     */
    private int state;
    private int bootType;
    /**
     * Starts at 1. readHardwareInfoByte sets it to 0 when the reply status is 0 and to 1
     * otherwise, and isBootMode picks its test by it.
     */
    private int readerType = 1;
    private SerialPort mSerialPort = null;
    private String path = "/dev/ttyS1";
    private int baudrate = 115200;
    private boolean haveSRMoudle = false;
    /**
     * Guards open: while true, open leaves the port as it is and only repeats setState(3).
     */
    private boolean isConnected = false;

    static {
        // 加载串口读卡器的本地库
        System.loadLibrary("serialPortReader");
    }

    /**
     * Does not open anything and always returns 0.
     */
    public int open(String path) {
        return 0;
    }

    @Override
    public int open(String path, int baudrateL) {
        if (!isConnected) {
            try {
                // An empty path keeps the stored path and baud rate, so open("", 9600) still uses
                // the previous values and ignores 9600.
                if (!ValueUtil.isEmpty2(path)) {
                    Logger.verbose(TAG, path + " - " + baudrateL);
                    this.path = path;
                    this.baudrate = baudrateL;
                }
                mSerialPort = new SerialPort(new File(this.path), this.baudrate, 0);
            } catch (Exception e) {
                Logger.info(TAG, "open fail");
                // On failure the method returns -1 and leaves isConnected and state unchanged.
                return -1;
            }
        }
        // Also reached when the port was already open, so a repeated open still returns 0.
        isConnected = true;
        setState(3);
        return 0;
    }

    @Override
    public int close() {
        // The port is closed while connected, then the flag and state are reset.
        if (isConnected && mSerialPort != null) {
            mSerialPort.closeSerialPort();
        }
        isConnected = false;
        setState(0);
        return 0;
    }

    @Override
    public boolean connectReader() {
        // Reconnects with the path and baud rate stored by the last open or by findMyMoudle.
        return open(path, baudrate) == 0;
    }

    public void disconnectReader() {

    }

    @Override
    public boolean enterBootMode() {
        return false;
    }

    @Override
    public boolean exitBootMode() {
        return false;
    }

    @Override
    public boolean isBootMode() {
        boolean result = false;
        try {
            // This command runs before the branch and sets readerType, so the branch below tests
            // the type the reader just reported.
            String str = readHardwareInfoByte();
            if (readerType == 0) {
                Logger.verbose(TAG, "readHardwareVersion: " + str);
                // For type 0, boot mode means the info text contains BOOT in any letter case.
                if (!ValueUtil.isEmpty2(str) && str.toUpperCase().contains("BOOT")) {
                    Logger.verbose(TAG, "BootMode");
                    return true;
                }

            } else {
                if (bootType == 1) {
                    return true;
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
            // Any exception counts as not in boot mode.
            return result;
        }

        return result;
    }

    @Override
    public void setIUpdateProgressListener(IUpdateProgressListener updateProgressListener) {

    }

    @Override
    public boolean writeFirmware(File file) {
        return false;
    }

    @Override
    public boolean writeFirmwareCheck() {
        return false;
    }

    /**
     * SAM认证
     *
     * @param apduPacket 发送到SAM的指令数据
     * @return SAM返回的数据
     */
    public ApduPacket authId(ApduPacket apduPacket) {
        try {
            ApduPacket result = new ApduPacket();
            // A null reply or one shorter than 7 bytes gives an empty, unparsed ApduPacket rather
            // than null; null is returned only after an exception.
            byte[] re = authId(mSerialPort, apduPacket.toBytes());
            if (re != null && re.length >= 7) {
                result.parse(re);
                Logger.info(TAG, HexUtils.toHexString(re, 0, 0, re.length));
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 使能获取身份证信息
     *
     * @return SAM返回的数据
     */
    public ApduPacket openId() {

        try {
            ApduPacket result = new ApduPacket();
            byte[] re = openId(mSerialPort);
            // There is no null check here: a null reply throws at this log line and the catch
            // returns null.
            Logger.debug(TAG, HexUtils.toHexString(re, 0, 0, re.length));
            if (re.length >= 7) {
                result.parse(re);
                Logger.info(TAG, HexUtils.toHexString(re, 0, 0, re.length));
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 读取身份证
     *
     * @param apduPacket 发送到身份证的指令数据
     * @return 身份证返回的数据
     */
    public ApduPacket readInfo(ApduPacket apduPacket) {
        try {
            ApduPacket result = new ApduPacket();
            // Follows the same length rule as authId, but logs its failures through Logger.error.
            byte[] re = readInfo(mSerialPort, apduPacket.toBytes());
            if (re != null && re.length >= 7) {
                result.parse(re);
                Logger.info(TAG, HexUtils.toHexString(re, 0, 0, re.length));
            }
            return result;
        } catch (Exception e) {
            Logger.error(TAG, "readInfo err", e);
            return null;
        }
    }

    @Override
    public int closeId() {
        // Returns 0 without any exchange with the reader.
        return 0;
    }

    public int resetId() {
        return 0;
    }

    /**
     * Native methods of the loaded library; the wrappers pass mSerialPort, which stays null until
     * an open succeeds.
     */
    public native byte[] transmitAPDU(SerialPort prot, byte[] request);

    public native int getFailCode();

    public native void setServer(byte[] data, int arate);

    public native byte[] authId(SerialPort prot, byte[] request);

    public native byte[] openId(SerialPort prot);

    public native byte[] readInfo(SerialPort prot, byte[] paras);

    public native byte[] cardPowerOn(SerialPort prot);

    public native byte[] cardPowerOff(SerialPort prot);

    public native byte[] nfcSend(final Context context, final NfcB tag);

    /**
     * 根据手机序列号得签约号
     *
     * @param context 能获取imei或序列号的context
     * @return 签约号
     */
    public native int getRegisterNo(final Context context);

    public int getResultCode() {
        // Passes on the failure code from the native library.
        return getFailCode();
    }

    @Override
    public ApduPacket transCmd(ApduPacket apduPacket) {
        try {
            byte[] cc = apduPacket.toBytes();
            Logger.debug(TAG, "transmitAPDU:" + HexUtils.toHexString(cc, 0, 0, cc.length));
            byte[] bb = transmitAPDU(mSerialPort, apduPacket.toBytes());
            // Unlike authId, this returns null for a missing reply or one shorter than 7 bytes.
            if (bb == null || bb.length < 7) {
                return null;
            }
            Logger.debug(TAG, "result:" + HexUtils.toHexString(bb, 0, 0, bb.length));
            ApduPacket result = new ApduPacket();
            result.parse(bb);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isHaveSRMoudle() {
        return haveSRMoudle;
    }

    private void setState(int newState) {
        // The listener is notified on the caller's thread, right after the field changes.
        state = newState;
        if (null != stateAdapter)
            stateAdapter.stateChanged(newState);
    }

    @Override
    public void setStateAdapter(ReaderStateListener stateAdapter) {
        this.stateAdapter = stateAdapter;
    }

    public boolean findMyMoudle(Context context) {
        ApduPacket packet;
        // Sends the same command and sub-command bytes as readHardwareInfoByte, without setting
        // the status.
        packet = new ApduPacket().setCommand((byte) 67).setSubCommand((byte) 67);
        haveSRMoudle = false;
        ApduPacket result;
        String lastPath = PrefsUtils.getString(context, "serialport_path");
        if (!ValueUtil.isEmpty2(lastPath)) {
            path = lastPath;
            // If the reader is already connected, open returns 0 without reopening, so this probe
            // goes to the port that is already open.
            if (open(lastPath, baudrate) == 0)
                isConnected = true;
            if (isConnected) {
                result = transCmd(packet);
                // A module is found only for replies longer than 7 bytes: transCmd accepts a
                // 7-byte reply, but this test rejects it.
                if (result != null && result.toBytes().length > 7) {
                    haveSRMoudle = true;
                    return true;
                }
                // The flag is reset so the scan's open calls really open each port; state stays 3
                // because close() is not used.
                isConnected = false;
                mSerialPort.closeSerialPort();
            }
        }

        // The scan may try the saved path again.
        List<String> device = getSerialPortDevice();
        if (device != null && !device.isEmpty()) {
            Logger.verbose(TAG, "have serial dev");
            for (String p :
                    device) {
                    // Ports that fail to open are skipped.
                    if (!(open(p, baudrate) == 0))
                        continue;
                    result = transCmd(packet);
                    if (result != null && result.toBytes().length > 7) {
                        Logger.verbose(TAG, "found id moudle : " + p);
                        // The saved path is tried first on the next call.
                        PrefsUtils.putString(context, "serialport_path", p);
                        path = p;
                        haveSRMoudle = true;
                        isConnected = true;
                        break;
                    }
                    isConnected = false;
                    mSerialPort.closeSerialPort();
            }
        }
        // If nothing answered, isConnected is false and mSerialPort still points to the last port
        // closed.
        return haveSRMoudle;
    }


    @Override
    public int state() {
        return state;
    }

    /**
     * 发送透传指令
     *
     * @param cmd  指令码
     * @param data 指令数据
     * @return 返回的数据包
     */
    public ApduPacket transCmd(int cmd, byte[] data) {
        ApduPacket apduPacket = new ApduPacket();
        try {
            // Only the low byte of cmd is kept: 0x143 becomes 0x43.
            byte head1 = (byte) cmd;
            apduPacket.setCommand(head1);
            apduPacket.setData(data);
            return transCmd(apduPacket);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }



    /**
     * Lists non-directory /dev entries whose names start with tty, in the order listFiles returns
     * them; the list is empty if /dev cannot be read.
     */
    public List<String> getSerialPortDevice() {
        File dev = new File("/dev/");
        File[] devices = dev.listFiles();
        List<String> deviceList = new ArrayList<>();
        if (devices != null && devices.length > 0) {
            for (File f : devices) {
                if (!f.isDirectory()) {
                    File devFile = new File(f.getAbsolutePath());
                    if (devFile.getName().startsWith("tty")) {
                        Logger.verbose(TAG, "Find Serial Dev Path:" + devFile.getName());
                        deviceList.add("/dev/" + devFile.getName());
                    }

                }
            }
        }
        return deviceList;
    }

    public String readHardwareInfoByte(){
        ApduPacket apduPacket = transCmd(new ApduPacket().setCommand((byte) 67).setStatus((byte) 0).setSubCommand((byte) 67));
        if(apduPacket == null)
            return null;

        // A status of 0 marks type 0; every other status marks type 1.
        if(apduPacket.getStatus() == 0x00){
            readerType = 0;
        }else{
            readerType = 1;
        }

        byte[] data = apduPacket.getData();
        // Returns null when there is no reply and an empty string when the reply has no data; data
        // bytes are decoded with the platform default charset.
        if(data != null)
            return new String(data);

        return "";
    }
}
