/*
 * A static facade over the EidJni singleton. Apart from the Java version string, every method
 * forwards to one EidJni call or a thin wrapper over one, and isPause compares the native status
 * with PAUSE. Callers configure callbacks and NFC switches here and control the reader lifecycle
 * with pause, resume, restart and stop.
 */
package com.lorvevia.sdk;

public class EidSdk {
    public final static String TAG = "EidSdk";

    /**
     * Captured once when the class loads; it is the object EidJni.instance held at that moment.
     */
    public static final EidJni mJni = EidJni.getInst();

    /**
     * 返回C SDK版本信息
     */
    public static String getCSdkVersion() {
        return mJni.getSdkVersion();
    }

    /**
     * 收返回J SDK版本信息
     */
    public static String getJSdkVersion() {
        // Hard-coded Java-side version, independent of the native getCSdkVersion result.
        return "3.5.0";
    }

    /**
     * 关闭自动CHECK证件
     */
    public static void disableSdt() {
        // There is no enable counterpart here, and the native return value is discarded.
        mJni.setAutoSdt(false);
    }

    /**
     * 获取PRO版本信息
     */
    public static String getProVersion() {
        return mJni.getProVersion();
    }

    /**
     * 设置SDK普通日志回调
     */
    public static void setLogCB(LogCB cb) {
        mJni.setLogCB(cb);
    }

    /**
     * 设置NFC命令回调通知
     */
    static public void setNfcCmdCB(NfcCmdCB cb) {
        // Besides storing the callback, this installs EidJni.idcardCallback as the IdcardCB.
        mJni.setNfcCmdCB(cb);
    }

    /**
     * 检测Reader是否启动
     */
    public static boolean isStart() {
        // Also true while paused, because EidJni.isStart accepts any status from STARTING upward.
        return mJni.isStart();
    }

    /**
     * 检测Reader是否休眠
     */
    public static boolean isPause() {
        // Exact comparison with status 4; a running or starting reader gives false.
        return mJni.getStatus() == Codes.ES_IDCARD_PAUSE;
    }

    /**
     * 启动Reader开始识别
     */
    public static boolean resume() {
        return mJni.resume();
    }

    /**
     * 休眠Reader
     */
    public static boolean pause() {
        return mJni.pause();
    }

    /**
     * 重新启动Reader
     */
    public static boolean restart() {
        return mJni.restart();
    }

    /**
     * 停止reader
     */
    public static boolean stop() {
        return mJni.stop();
    }

    // nfc cmd api
    public static boolean sendNfcACmd(byte[] buffer) {
        return  mJni.sendNfcACmd(buffer);
    }
    public static boolean sendNfcBCmd(byte[] buffer) {
        return  mJni.sendNfcBCmd(buffer);
    }
    public static boolean sendNfcVCmd(byte[] buffer) {
        return  mJni.sendNfcVCmd(buffer);
    }
    /**
     * subType takes a Codes NFCA_SUBTYPE value; enabling T4T sends the config {0, 0x20, 1}.
     */
    public static boolean setNfcACmdSwitch(byte subType, boolean enable) {
        return mJni.setNfcCmdSwitch((byte)Codes.NFC_TYPE_NFCA, subType, enable);
    }
    public static boolean setNfcVCmdSwitch(boolean enable) {
        // NFC-V has no subtypes here, so 0 is sent as the subType.
        return mJni.setNfcCmdSwitch((byte)Codes.NFC_TYPE_NFCV, (byte)0, enable);
    }

    // apdu api
    public static void setApduCB(ApduCB cb) {
        mJni.setApduCB(cb);
    }
    public static boolean sendApduA(byte[] buffer) {
        return  mJni.sendApduNfcA(buffer);
    }
    public static boolean sendApduB(byte[] buffer) {
        // Uses channel 0 through the EidJni overload.
        return  mJni.sendApduNfcB(buffer);
    }
    public static boolean sendApduV(byte chn, byte[] buffer) {
        return  mJni.sendApduNfcV(chn, buffer);
    }
    public static boolean sendApduA(byte chn, byte[] buffer) {
        return  mJni.sendApduNfcA(chn, buffer);
    }
    public static boolean sendApduB(byte chn, byte[] buffer) {
        return  mJni.sendApduNfcB(chn, buffer);
    }

    public static boolean onApduMode(boolean enable) {
        return mJni.onApduMode(enable);
    }
    public static boolean onUpdateFile(String path) {
        return mJni.update(path);
    }
    public static boolean onUpdateBegin() {
        return mJni.onUpdateBegin();
    }
    public static boolean onUpdateData(byte[] data, int flash) {
        // The flash argument is passed on as the size parameter of native onUpdateData.
        return mJni.onUpdateData(data, flash);
    }
    public static boolean onUpdateError() {
        return mJni.onUpdateError();
    }
    public static boolean onUpdateSuccess() {
        return mJni.onUpdateSuccess();
    }
    public static boolean onRestartNfc() {
        return mJni.onRestartNfc();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // FUNCTION for Others
    public static String getSAMIDToStr() {
        // Returns the native SAM ID string as it is, with no conversion on the Java side.
        return mJni.getSAMID();
    }

    public static String getHardVersion() {
        return mJni.getHardVersion();
    }
}
