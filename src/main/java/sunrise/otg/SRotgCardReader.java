/*
 * Drives an ID-card and smart-card reader over USB OTG, or through a serial driver when
 * isSerialPort is set, and reports ID reads to the caller's Handler. The constructor builds the
 * ReaderConfig and the OtgReaderDriver, passing this object three times with the config. It also
 * starts one static background thread that opens the reader and then repeatedly refreshes
 * authorization. ID reads go through readCard or readIDByIntegrated; outcomes are posted as
 * Handler messages by idInfo or handlerError, and stateChanged turns driver states into progress
 * messages. SIM, M1 and contact-card methods check the connection flag, power the card on,
 * delegate the work to a SimCardReader built around this object, then power off or close the
 * reader.
 */
package sunrise.otg;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.renletro.icardreader.model.ICCardInfo;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.icardreader.tools.ICCardType;
import com.renletro.auth.AuthServerClient;
import com.renletro.auth.CardInfoListener;
import com.renletro.auth.DeviceInfo;
import com.renletro.auth.Logger;
import com.renletro.auth.OtgReaderDriver;
import com.renletro.auth.CardReaderDriver;
import com.renletro.auth.PrefsUtils;
import com.renletro.auth.ReaderConfig;
import com.renletro.auth.ReaderSingleton;
import com.renletro.auth.ReaderStateListener;
import com.renletro.auth.RetryPolicy;
import com.renletro.auth.SdkManager;
import com.renletro.auth.ServerAddress;
import com.renletro.auth.ValueUtil;
import com.renletro.card.CardOperations;
import com.renletro.card.SimCardReader;
import com.renletro.device.ReaderInfo;
import com.renletro.packet.ApduPacket;
import com.renletro.util.HexUtils;
import com.renletro.codec.IdCardDecoder;
import com.renletro.codec.IdCardParser;
import com.renletro.reader.IDecodeIDServerListener;
import com.renletro.reader.serialport.SerialPortReader;
import com.renletro.reader.update.IUpdateProgressListener;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sunrise.api.CommonUtil;
import sunrise.api.ReaderType;

/**
 * 核心SDK实现方法
 *
 */
public class SRotgCardReader implements ISRotgCardReader, ReaderStateListener, CardInfoListener, RetryPolicy, CardOperations {
    private static final String TAG = "SRotgCardReader";
    private Context mContext = null;
    /**
     * Filled only by initErrorMap, which initReader calls only for the OTG reader type. Otherwise
     * it stays null, and handlerError's lookup then throws into its catch and posts an empty tip.
     */
    private Map<Integer, String> errorMap = null;

    /**
     * Result of the latest ID read. readCard, readIDByIntegrated and idInfo replace it; idImage
     * and idInfoText fill in parts of it.
     */
    private IdentityCardZ info;

    /**
     * Reused by getDeviceInfo. If the driver call throws, the bytes from the previous call are
     * returned again.
     */
    private byte[] readerId = new byte[16];

    /**
     * Written and logged by registerOTGCardTemp. checkNotContactCardType queries the driver again
     * through getHardwareVersion and does not read this field.
     */
    private String hardwareVersion = "";

    /**
     * Set by configMoudleSerialNum when it gets a non-empty serial. While it is set,
     * registerOTGCardTemp keeps that serial in mManagerInfo instead of the one read from the
     * device.
     */
    private boolean isConfigMoundleSn;
    /**
     * 串口读卡器
     */
    private boolean isSerialPort = false;

    /**
     * 记录当前读身份证的进行的状态
     */
    private int nowState;
    /**
     * 记录当前error code
     */
    private int mErrorCode;
    /**
     * timeout 。默认30s,
     */
    private long mTimeOut = 30000L;

    /**
     * Highest progress value already posted in the current read. readCard resets it to -1, so the
     * first progress of a new read (at least 10) always passes handlerMessage's filter.
     */
    private int progressTemp = -1;

    private SerialPortReader serialPortReader = new SerialPortReader();

    /**
     * 是否正在检测非接卡类型
     */
    private boolean isChecking = false;

    /**
     * Shared instance used only by the m1 methods; the other SIM operations create a fresh
     * SimCardReader on each call.
     */
    SimCardReader mSimCardReader = new SimCardReader(this);


    @Override
    public void readCard() {
        // Uses the field default of 30000 ms.
        readCard(mTimeOut);
    }

    /**
     * Replaces every decode-server address with this single one.
     */
    public void setTheServer(String listenerServer, int serverPort) {
        mManagerInfo.clearListeners();
        mManagerInfo.addListener(new ServerAddress().setHost(listenerServer).setPort(serverPort));
    }

    public void readCard(int timeOut) {
        // Converts seconds to milliseconds, e.g. 10 becomes 10000. The multiplication is done in
        // int before widening, so a value above 2147483 overflows before the cast.
        readCard((long) (timeOut * 1000));
    }

    @Override
    public void setTheServer(String listenerServer, int serverPort, String backupServer, int backupPort) {
        // Clears the list, then adds the main server first and the backup second.
        mManagerInfo.clearListeners();
        mManagerInfo.addListener(new ServerAddress().setHost(listenerServer).setPort(serverPort));

        mManagerInfo.addListener(new ServerAddress().setHost(backupServer).setPort(backupPort));
    }

    /**
     * Static, so it guards reads across all instances. A second readCard that arrives while one is
     * running returns at once and posts nothing. checkNotContactCardType and the init thread's
     * auth refresh also check this flag.
     */
    private static boolean isReadingID = false;

    /**
     * Runs the read on the calling thread. Reader types other than OTG and serial are rejected
     * with -100. Otherwise it resets the progress state, then either hands off to
     * readIDByIntegrated or waits on the driver for up to timeOut ms. A nonzero driver result is
     * posted through handlerError and copied into info.resCode; a zero result posts nothing here.
     */
    private void readCard(long timeOut) {
        if (isReadingID) {
            return;
        } else {
            isReadingID = true;
        }

        // Lets handlerMessage post the first progress of this read even if the previous read
        // reached 95.
        this.progressTemp = -1;

        if (CommonUtil.getInstance().getReaderType() != ReaderType.OTG
                && CommonUtil.getInstance().getReaderType() != ReaderType.SERIAL_PORT) {
            // The flag must be cleared here because this early return sits outside the try, so the
            // finally below does not run.
            handlerError(-100);
            isReadingID = false;
            return;
        }

        CommonUtil.getInstance().setFileLog(false);

        Logger.debug("readCard:" + timeOut);

        // A new object is created so that idImage and idInfoText calls during this read write into
        // it and not into the last result.
        info = new IdentityCardZ();
        try {
            // Uses the same mode that the init thread sets before it refreshes authorization.
            mManagerInfo.setMode(2);

            // Resets the forward-only gate in stateChanged. connectStatus reports false until the
            // driver reports a new state.
            nowState = 0;

            int res = 0;

            if (isSerialPort) {
                res = readerDriver.waitForConnect(timeOut);
            } else {
                if (isIntegrated()) {
                    // The return inside the try still runs the finally block, so isReadingID is
                    // cleared.
                    readIDByIntegrated();
                    // idInfo has already reported the outcome through the handler.
                    return;
                } else {
                    res = otgReader.readWithTimeout(timeOut);

                    // These two driver codes mark the reader as disconnected. connectStatus and
                    // the SIM methods then treat it as gone until registerOTGCard succeeds again.
                    if (res == -10104
                            || res == -10113) {
                        mIsReaderConnected = false;
                    }
                }
            }

            if (res != 0) {
                handlerError(res);
                info.resCode = res;
            }
        } catch (Exception e) {
            Logger.error(TAG, "readCard err", e);
            // -99 is the catch-all code; readCardSync and readIDCardByJsonSync also fall back to
            // it when no other error was recorded.
            handlerError(-99);
            info.resCode = -99;
        } finally {
            isReadingID = false;
        }
    }

    private Handler mHandler;

    /**
     * Taken from SdkManager when it has a config, otherwise a private instance. It carries the app
     * and device tags, the reader serial, the server listeners and the session key.
     */
    private ReaderConfig mManagerInfo;

    /**
     * The order matters. mManagerInfo must exist before initReader, whose background thread uses
     * it, and getAppId needs mContext to be set already.
     */
    public SRotgCardReader(Handler handler, Context ctx) {
        this.mHandler = handler;
        this.mContext = ctx;

        mManagerInfo = SdkManager.getInstance().getConfig();
        if (mManagerInfo == null) {
            mManagerInfo = new ReaderConfig();
        }

        mManagerInfo.setAppId(getAppId());

        mManagerInfo.setAppTag(DeviceInfo.INSTANCE.getAppTag(ctx));
        mManagerInfo.setAppContext(ctx);

        initReader();

        SdkManager.init(mContext);
    }

    /**
     * Records the code in mErrorCode for the sync readers. It then posts a message whose what,
     * arg1 and arg2 all hold the code and whose obj is the mapped tip. A code with no map entry
     * gives a null tip; a null errorMap leaves the tip empty.
     */
    private void handlerError(int resCode) {
        String tip = "";
        try {
            mErrorCode = resCode;

            tip = errorMap.get(resCode);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mHandler != null) {

                mHandler.obtainMessage(resCode, resCode, resCode, tip).sendToTarget();
            }
            Logger.verbose("读身份证失败: " + resCode);
        }
    }


    /**
     * For message 10001 the payload must be an Integer progress, and values not above progressTemp
     * are dropped: after 50, another 50 or a 40 is not posted. Other message codes pass straight
     * through. Without a Handler nothing is posted and progressTemp is not updated.
     */
    private void handlerMessage(int msg, Object str) {
        if (mHandler != null) {
            if (msg == 10001) {
                int nowI = (int) str;
                if (nowI > progressTemp) {
                    progressTemp = nowI;
                } else {
                    return;
                }
            }

            mHandler.obtainMessage(msg, msg, msg, str).sendToTarget();
        }
    }

    /**
     * 定义错误码维护的表
     */
    private void initErrorMap() {
        errorMap = DeviceInfo.getErrorMap();
    }

    /**
     * One thread for the whole process, shared by all instances. stopInitThread sets it to null so
     * that a later initReader can start a new one.
     */
    private static volatile Thread initThread;

    /**
     * Monitor that the thread waits on; stopInitThread notifies it to end the wait early.
     */
    private static final Object INIT_THREAD_LOCK = new Object();

    /**
     * Created in initReader for every reader type. Several methods call it directly even when
     * isSerialPort is set.
     */
    private OtgReaderDriver otgReader;

    private CardReaderDriver readerDriver;

    /**
     * OTG注册结果
     */
    private boolean mIsReaderConnected;

    /**
     * Always builds otgReader. For reader types other than OTG it stops there, so errorMap stays
     * null and no thread starts. For OTG, the first instance to get here starts the static thread.
     * That thread opens the reader once, then repeatedly forces an authorization refresh unless an
     * ID read is in progress.
     */
    private void initReader() {
        isSerialPort = false;

        otgReader = new OtgReaderDriver(mContext, this, this, this, mManagerInfo);

        if (CommonUtil.getInstance().getReaderType() != ReaderType.OTG) {
            return;
        }

        mManagerInfo.setDeviceTag(DeviceInfo.INSTANCE.getDeviceTag(mContext));

        initErrorMap();

        if (initThread == null) {
            initThread = new Thread(new Runnable() {

                @Override
                public void run() {

                    // Runs on the background thread, so the constructor returns before the reader
                    // is open; registration sets the connection flag when it finishes.
                    mIsReaderConnected = registerOTGCardTemp();

                    // The wait's InterruptedException clears the interrupt flag, so the loop ends
                    // once initThread no longer refers to this thread, not through
                    // isInterrupted.
                    while (initThread == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {
                        // Skipping the refresh during an ID read leaves the mode and channel in
                        // mManagerInfo unchanged while the read uses them.
                        if (!isReadingID) {
                            mManagerInfo.setMode(2);
                            mManagerInfo.setChannel("");

                            // 强制更新授权
                            AuthServerClient authClient = AuthServerClient.INSTANCE;
                            authClient.forceRefresh = true;

                            int authRes = authClient.fetchToken(mManagerInfo);
                            // A failed refresh is only logged; the loop waits and tries again on
                            // its next pass.
                            if (authRes != 0) {
                                Logger.warn(TAG, "authRes err: " + authRes);
                            }
                        }

                        // 每23小时重新授权一次
                        synchronized (INIT_THREAD_LOCK) {
                            try {
                                // Also returns early when stopInitThread notifies or interrupts;
                                // the loop condition then sees that initThread has changed and
                                // ends.
                                INIT_THREAD_LOCK.wait(82800000L);
                            } catch (InterruptedException ine) {
                            }
                        }
                    }
                }
            });

            initThread.start();
        }
    }

    /**
     * 通过集成模块组进行读取
     */
    private IdentityCardZ readIDByIntegrated() {
        // Reads an ID card on a reader that decodes on board. With the reader open, it fetches raw
        // data and decodes it locally. Otherwise it sends command 0x93 for the card data, then
        // 0x95 for the DN, checking each reply for missing data, nonzero status and a wrong echoed
        // command, in that order. The finally block always stores a JSON result and calls idInfo.
        CommonUtil.getInstance().setFileLog(false);

        try {
            info = new IdentityCardZ();

            if (otgReader.isReaderOpen()) {
                byte[] photo = otgReader.readRawIdData(false);
                if (photo != null) {
                    info.resCode = 0;
                } else {
                    // Null raw data leaves this failure code on the new object for the finally
                    // block.
                    info.resCode = -10137;
                }

                if (photo != null) {
                    info = IdCardDecoder.decode(photo);
                }
                // This path reads no DN, so dn is set to a single space.
                info.dn = " ";
            } else {// 读取基本信息
                if (isSerialPort) {
                    readerDriver.transCmd(new ApduPacket().setCommand((byte) 0x93).setStatus((byte) 0x0));
                } else {
                    ApduPacket apdu = otgReader.sendPackage(new ApduPacket().setCommand((byte) 0x93).setStatus((byte) 0x0));
                    if (apdu == null || apdu.getData() == null) {
                        // Each reply check has its own failure code, and the checks run in the
                        // order shown; the 0x95 reply below uses a separate set.
                        info.resCode = -10131;
                    } else if (apdu.getStatus() != 0x00) {
                        info.resCode = -10133;
                    } else if (apdu.getCommand() != (byte) 0x93) {
                        info.resCode = -10132;
                    } else {
                        byte[] data = apdu.getData();

                        if (data != null) {
                            info = IdCardDecoder.decode(data);
                        }

                        // 获取DN
                        if (isSerialPort) {
                            apdu = readerDriver.transCmd(new ApduPacket().setCommand((byte) 0x95).setStatus((byte) 0x0));
                        } else {
                            // The OTG variant also sets a sub-command equal to the command, unlike
                            // readIDCardDN.
                            apdu = otgReader.sendPackage(new ApduPacket().setCommand((byte) 0x95).setStatus((byte) 0x0).setSubCommand((byte) 0x95));
                        }
                        if (apdu == null || apdu.getData() == null) {
                            info.resCode = -10134;
                        } else if (apdu.getStatus() != 0x00) {
                            info.resCode = -10136;
                        } else if (apdu.getCommand() != (byte) 0x95) {
                            info.resCode = -10135;
                        } else {
                            data = apdu.getData();

                            String dnCode = HexUtils.toHexString(data, 0, 0, data.length);
                            if (!ValueUtil.isEmpty2(dnCode)) {
                                // Drops the last four hex characters, i.e. the final two bytes.
                                // For example, a 6-byte reply gives 12 hex characters and keeps 8.
                                dnCode = dnCode.substring(0, dnCode.length() - 4);
                                info.dn = dnCode;
                            }
                        }
                        info.resCode = 0;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "readIDByIntegrated e", e);
            info.resCode = -99;
        } finally {
            // On success the full card JSON is stored for getMsgIDInfo; on failure only a
            // {"result": code} object is stored.
            if (info.resCode == 0) {
                if (isSerialPort) {
                    readerDriver.setReaderId(IdCardParser.toJson(info));
                } else {
                    setMsgIDInfo(IdCardParser.toJson(info));
                }
            } else {
                try {
                    // The key is non-null and the value is an int, so put does not throw here.
                    setMsgIDInfo(new JSONObject().put("result", info.resCode).toString());
                } catch (JSONException e) {
                }
            }

            // Runs on every outcome, so with a Handler set the caller gets one message from this
            // read: the card on success, or an error through handlerError.
            idInfo(info);
        }
        return info;
    }

    /**
     * 注册读卡器
     */
    private synchronized boolean registerOTGCardTemp() {
        // Synchronized on this instance, so the init thread and other callers such as
        // registerOTGCard or checkNotContactCardType do not open the device at the same time. The
        // OTG path closes the device before opening it. It reads the name and version only when
        // isReaderOpen is false after a successful open. If reading the name throws, the reader
        // serial in mManagerInfo stays unchanged.
        Logger.info(TAG, "registerOTGCard");
        boolean res = true;
        if (isSerialPort) {
            res = readerDriver.openReader("", 0) == 0;
            if (res) {
                try {
                    realReaderSN = readerDriver.getReaderName();
                    // 如果客户键入了masoulde sn，则不再替换
                    if (!isConfigMoundleSn) {
                        mManagerInfo.setReaderSerial(realReaderSN);
                    }
                } catch (Exception e) {
                    Logger.warn(TAG, "get reader sn err");
                }
                try {
                    hardwareVersion = readerDriver.getCardSerial();
                    Logger.info(TAG, "hardwareVersion:" + (ValueUtil.isEmpty2(hardwareVersion) ? "" : hardwareVersion));
                } catch (Exception e) {
                    Logger.warn(TAG, "get reader hardwareVersion err");
                }
            }
        } else {
            otgReader.closeReader();
            res = otgReader.openReader() == 0;

            if (res) {
                if (!otgReader.isReaderOpen()) {
                    // Records in preferences, under the key "usb", that the open succeeded.
                    PrefsUtils.putBoolean(mContext, "usb", res);
                    try {
                        realReaderSN = otgReader.getReaderName();
                        // 如果客户键入了masoulde sn，则不再替换
                        if (!isConfigMoundleSn) {
                            mManagerInfo.setReaderSerial(realReaderSN);
                        }
                    } catch (Exception e) {
                        Logger.warn(TAG, "get reader sn err");
                    }
                    try {
                        hardwareVersion = otgReader.getCardInfo();
                        Logger.info(TAG, "hardwareVersion:" + (ValueUtil.isEmpty2(hardwareVersion) ? "" : hardwareVersion));
                    } catch (Exception e) {
                        Logger.warn(TAG, "get reader hardwareVersion err");
                    }
                }
            }
        }

        // Set here as well as in registerOTGCard, so callers of this method alone still update the
        // connection flag.
        mIsReaderConnected = res;

        Logger.debug("OTG注册结果:" + res + "," + "方式：" + (isSerialPort ? "串口" : "USB"));
        return res;
    }

    /**
     * 根据类型保存证件信息字符串
     */
    private void setMsgIDInfo(String realReaderSN) {
        // Callers pass the ID result JSON despite the parameter name. It is stored on the active
        // driver; getMsgIDInfo reads it through the getters paired by name with these setters.
        if (isSerialPort) {
            readerDriver.setReaderId(realReaderSN);
        } else {
            otgReader.setReaderSerial(realReaderSN);
        }
    }

    /**
     * Serial read from the device at registration. isIntegrated uses it, and configMoudleSerialNum
     * restores it when the caller clears its own serial.
     */
    private String realReaderSN;

    private String server_ip;

    private int server_port;

    /**
     * 关闭初始化线程
     */
    public static void stopInitThread() {
        // The interrupt and the notify both wake the thread from its wait. Setting initThread to
        // null afterwards fails the thread's loop check, and lets a later initReader start a new
        // thread.
        if (initThread != null) {
            initThread.interrupt();

            synchronized (INIT_THREAD_LOCK) {
                INIT_THREAD_LOCK.notify();
            }
            initThread = null;
        }
    }

    /**
     * 读取SIM卡ATR
     */
    public String GetSIMATR() {
        // Registers the reader again on every call, then powers the card on, hex-encodes the ATR
        // and powers the card off. An IOException gives "-2".
        if (!registerOTGCard()) {
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        String ret;
        try {
            if (isSerialPort) {
                byte[] atr = readerDriver.powerOn();
                ret = HexUtils.toHexString(atr, 0, 0, atr.length);
                readerDriver.powerOff();
            } else {
                byte[] atr = otgReader.powerOnSim();
                ret = HexUtils.toHexString(atr, 0, 0, atr.length);
                otgReader.powerOffSim();
            }
        } catch (IOException e) {
            ret = "-2";
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * OTG driver only. Returns the raw ATR bytes, or null on IOException, and leaves the card
     * powered.
     */
    public byte[] cardPowerAtr() {
        byte[] atr = null;
        try {
            atr = otgReader.powerOnSim();
        } catch (IOException e) {
            atr = null;
            e.printStackTrace();
        }
        return atr;
    }

    /**
     * Errors are swallowed, so callers cannot tell whether power-off succeeded.
     */
    @Override
    public void cardPowerOff() {
        try {
            if (isSerialPort) {
                readerDriver.powerOff();
            } else {
                otgReader.powerOffSim();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Any non-null ATR counts as powered on; the SIM methods below use this as their power-on
     * check.
     */
    @Override
    public boolean cardPowerOn() {
        try {
            if (isSerialPort) {
                return readerDriver.powerOn() != null;
            }
            return otgReader.powerOnSim() != null;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Leaves the card powered. Any exception, including a null ATR, gives an empty string, which
     * checkNotContactCardType classifies as -1.
     */
    public String cardPowerOnWithATR() {
        String ret = "";
        try {
            byte[] atr;
            if (isSerialPort) {
                atr = readerDriver.powerOn();
            } else {
                atr = otgReader.powerOnSim();
            }
            ret = HexUtils.toHexString(atr, 0, 0, atr.length);
        } catch (Exception e) {
            ret = "";
        }
        return ret;
    }

    /**
     * 检查非接卡的类型
     *
     * @return -1(卡错误、接触不上)，0（无卡），1（cpu卡），2（M1卡）
     */
    public synchronized int checkNotContactCardType() {
        // -3 means busy: another check or an ID read is running.
        if (isChecking || isReadingID) {
            return -3;
        }

        isChecking = true;
        int type = -1;
        String ret;
        // On an on-board decoding reader, the driver's status is returned directly and the ATR
        // logic is skipped.
        if (otgReader.isReaderOpen()) {
            type = otgReader.getReaderStatus();
            isChecking = false;
            return type;
        } else {
            byte[] atr = null;
            if (isSerialPort) {
                readerDriver.setSlotType(ICCardType.NFC_SLOT);
                try {
                    atr = readerDriver.powerOn();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (atr != null) {
                    ret = HexUtils.toHexString(atr, 0, 0, atr.length);
                } else {
                    ret = null;
                }
            } else {
                ret = null;

                // An empty hardware version is taken to mean the reader is not registered, so it
                // tries to register; if that fails, it pauses 500 ms and returns -2.
                if (getHardwareVersion().isEmpty()) {
                    if (!registerOTGCardTemp()) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        isChecking = false;
                        return -2;
                    }
                }
                try {
                    configICCardType(ICCardType.NFC_SLOT);

                    ret = cardPowerOnWithATR();
                } catch (Exception e) {
                    ret = null;
                }
            }

            // Classifies the hex ATR string. It must be longer than 4 characters; one starting
            // with "3B" gives 2 when exactly 40 characters long (a 20-byte ATR) and 1 otherwise,
            // e.g. a 26-character one gives 1. Other long strings give 0; null or short ones give
            // -1.
            if (ret != null && ret.length() > 4) {
                if (ret.startsWith("3B")) {
                    if (ret.length() == 40) {
                        type = 2;// M1卡
                    } else {
                        type = 1;// CPU卡
                    }
                } else {
                    type = 0;
                }
            } else {
                type = -1;
            }
        }

        isChecking = false;
        return type;
    }

    /**
     * Besides closing the reader, it clears mIsReaderConnected. Every later SIM method that checks
     * the flag then returns RES_CARD_NO_DERVICE until registerOTGCard is called again.
     */
    public void closedReader() {
        try {
            if (isSerialPort) {
                readerDriver.close();
            } else {
                otgReader.closeReader();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mIsReaderConnected = false;
    }

    /**
     * Sets the slot type on whichever driver is active; the m1 methods, readGZCard and
     * checkNotContactCardType select NFC_SLOT through here.
     */
    public void configICCardType(ICCardType cardType) {
        if (isSerialPort) {
            readerDriver.setSlotType(cardType);
        } else {
            otgReader.setSlotType(cardType);
        }
    }

    /**
     * A non-empty serial overrides the device serial and is kept across registrations. An empty
     * one restores realReaderSN, which is null before any registration has read it, and lets
     * registration overwrite the serial again.
     */
    public void configMoudleSerialNum(String reSN) {
        if (!ValueUtil.isEmpty2(reSN)) {
            mManagerInfo.setReaderSerial(reSN);

            isConfigMoundleSn = true;
        } else {
            mManagerInfo.setReaderSerial(realReaderSN);

            isConfigMoundleSn = false;
        }
    }

    /**
     * True only when the reader is registered and at least one driver state has been recorded
     * since readCard last reset nowState to 0.
     */
    public boolean connectStatus() {
        boolean isOn = mIsReaderConnected;
        if (isOn) {
            isOn = nowState != 0;
        }
        return isOn;
    }

    /**
     * isTest selects a fixed test host and port; otherwise open gets null and 0.
     */
    public void enableAutoServer(boolean isTest) {
        if (!isTest) {
            ReaderSingleton.getInstance().open(null, 0);
        } else {
            ReaderSingleton.getInstance().open("id.server.example", 6100);
        }
    }

    public String getAPIVersion() {
        return mManagerInfo.getApiVersion();
    }

    /**
     * 获取应用包名
     */
    public String getAppId() {
        // Looks the package up through PackageManager and returns its packageName. Returns null if
        // the lookup throws NameNotFoundException.
        String packageName = mContext.getPackageName();// 当前应用的包名

        String appLabel = null;
        try {
            appLabel = mContext.getPackageManager().getApplicationInfo(packageName, 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appLabel;
    }

    /**
     * 得到device id
     **/
    public String getDeviceId() {
        return DeviceInfo.getDeviceId(mContext);
    }

    /**
     * The type is always 3. The data is the device identifier string as bytes in the platform
     * default charset; on IOException the previous readerId is returned.
     */
    public ReaderInfo getDeviceInfo() {
        Logger.debug("getDeviceInfo");
        ReaderInfo info = new ReaderInfo();
        try {
            if (isSerialPort) {
                readerId = readerDriver.getDeviceInfo().getBytes();
            } else {
                readerId = otgReader.getCardNumber().getBytes();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        info.data = readerId;
        info.type = 3;
        return info;
    }

    /**
     * Any exception gives an empty string, which checkNotContactCardType treats as not registered.
     */
    public String getHardwareVersion() {
        String ret;

        try {
            if (isSerialPort) {
                ret = readerDriver.getCardSerial();
            } else {
                ret = otgReader.getCardInfo();
            }
        } catch (Exception e) {
            ret = "";
        }

        return ret;
    }

    public String getIDSerialNumber() {
        return mManagerInfo.getSessionId();
    }

    /**
     * Returns the string most recently stored through setMsgIDInfo, such as the JSON from
     * readIDByIntegrated.
     */
    public String getMsgIDInfo() {
        String str;
        if (isSerialPort) {
            str = readerDriver.getReaderId();
        } else {
            str = otgReader.getReaderSerial();
        }

        return str;
    }

    /**
     * OTG driver only. -1 signals failure.
     */
    public double getPowerValue() {
        double powerValue = -1;
        try {
            powerValue = otgReader.getBatteryLevel();
        } catch (IOException e) {
            powerValue = -1;
            e.printStackTrace();
        }
        return powerValue;
    }

    /**
     * OTG driver only; returns null on IOException.
     */
    public String getReaderName() {
        try {
            return otgReader.getReaderName();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same source as getDeviceInfo, but returned as a string; null on IOException.
     */
    public String getSN() {
        String sn = null;
        try {
            if (isSerialPort) {
                sn = readerDriver.getDeviceInfo();
            } else {
                sn = otgReader.getCardNumber();
            }
        } catch (IOException e) {
            sn = null;
            e.printStackTrace();
        }
        return sn;
    }

    public String getSoftVersion() {
        return mManagerInfo.getSdkVersion();
    }

    /**
     * Writes into the info object created at the start of the current read. If no read has run
     * yet, info is null and this throws.
     */
    public void idImage(byte[] img) {
        info.avatar = img;
    }

    /**
     * 设置证件信息
     */
    @Override
    public void idInfo(IdentityCardZ info) {
        // Replaces info. On success it keeps the card number and name, then posts what=0 with
        // either the stored JSON string or the object, chosen by CommonUtil's JSON flag. Any other
        // code goes through handlerError.
        this.info = info;

        if (info.resCode == 0) {
            idCode = info.cardNo;
            idName = info.name;

            if (mHandler != null) {
                Object msg = null;
                if (CommonUtil.getInstance().isReturnJSON()) {
                    msg = getMsgIDInfo();
                } else {
                    msg = this.info;
                }

                mHandler.obtainMessage(0, 0,
                        0, msg).sendToTarget();
            }
        } else {
            handlerError(info.resCode);
        }
    }

    /**
     * 设置证件信息(文字部分)
     */
    public void idInfoText(byte[] infoText) {
        // Keeps both the raw bytes and their text form on the current info.
        info.originalBytes = infoText;
        info.originalString = IdCardParser.toText(infoText);
    }

    public void isAutoDServer(boolean isAuto) {
        mManagerInfo.setAutoDServer(false);
    }

    /**
     * Chooses between readIDByIntegrated and readCard. An open reader counts as integrated.
     * Otherwise the cached serial must be at least 5 characters, characters 3 to 6 must parse to
     * at least 2019, and the digit five places from the end must be 5 or more. E.g.
     * "XYZ2021AB50001": "2021" passes and index 9 holds '5', so the result is true. A 5- or
     * 6-character serial, or a non-digit in those positions, throws and is caught as false.
     */
    public boolean isIntegrated() {
        try {
            if (otgReader.isReaderOpen()) {
                return true;
            }

            String sn = realReaderSN;
            if (ValueUtil.isEmpty2(sn) || sn.length() < 5) {
                return false;
            }

            Logger.debug(sn);
            String date = sn.substring(3, 7);
            if (ValueUtil.isEmpty2(date)) {
                return false;
            }

            int dateInt = Integer.parseInt(date);
            if (dateInt < 2019) {
                return false;
            }

            String version = String.valueOf(sn.toCharArray()[sn.length() - 5]);
            int versionInt = Integer.parseInt(version);
            return versionInt >= 5;
        } catch (Exception e) {
            Logger.error(TAG, "isIntegrated err", e);
            return false;
        }
    }

    public boolean isOldMoudle() throws IOException {
        return otgReader.isReaderOk();
    }

    /**
     * Each of the three m1 methods switches to the NFC slot first, then uses the shared
     * mSimCardReader field.
     */
    public int m1Auth(byte byte1, byte byte2, byte byte3) {
        configICCardType(ICCardType.NFC_SLOT);
        return mSimCardReader.internalAuthenticate(byte1, byte2, byte3);
    }

    public int m1LoadKey(byte byte1, byte[] byte2) {
        configICCardType(ICCardType.NFC_SLOT);
        return mSimCardReader.externalAuthenticate(byte1, byte2);
    }

    public int m1ReadBlockData(byte byte1, byte[] byte2, byte byte3) {
        configICCardType(ICCardType.NFC_SLOT);
        return mSimCardReader.readBinary(byte1, byte2, byte3);
    }

    public void onNetDelayChange(long delayTime) {

    }

    /**
     * 发openid
     */
    public boolean openID() {
        // Sends command 0x90. A reply of at least 7 bytes with status 0 is followed by command
        // 0x91, sent on the same packet object with its result ignored, and the method returns
        // true. Status 1 returns false without logging; every other case logs and returns false.
        ApduPacket apdu = new ApduPacket().setCommand((byte) 0x90).setStatus((byte) 00);
        try {
            apdu = otgReader.sendPackage(apdu);
        } catch (Exception e1) {
            Logger.error(TAG, "openid exc", e1);
        }

        try {
            String msg = null;
            if (apdu == null) {
                msg = "openid null";
            } else if (apdu.toBytes().length < 7) {
                msg = "openid error length : " + HexUtils.toHexString(apdu.toBytes(), 0, 0, apdu.toBytes().length);
            } else if (apdu.getStatus() == 0x00) { // 成功
                apdu.setCommand((byte) 0x91).setStatus((byte) 00);
                otgReader.sendPackage(apdu);
                return true;
            } else if (apdu.getStatus() == 0x01) {
                return false;
            } else {
                msg = "openid status error: " + HexUtils.toHexString(apdu.toBytes(), 0, 0, apdu.toBytes().length);
            }

            Logger.warn(TAG, msg);
            return false;
        } catch (Exception e) {
            Logger.warn(TAG, "openid Exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * 读取sim卡Imsi
     */
    public String queryImsi() {
        // Needs a registered reader and a powered card; either failure gives RES_CARD_NO_DERVICE.
        // The finally block always closes the reader, which clears the connection flag, so the
        // next SIM call needs registerOTGCard first.
        String ret;
        try {
            if (!mIsReaderConnected) {
                ret = ICCardInfo.RES_CARD_NO_DERVICE;
            } else if (!cardPowerOn()) {
                ret = ICCardInfo.RES_CARD_NO_DERVICE;
            } else {
                SimCardReader mSimReader = new SimCardReader(this);
                ret = mSimReader.queryImsi();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = "-1";
        } finally {
            closedReader();
        }
        return ret;
    }

    /**
     * 查询手机号
     */
    public String queryPhoneNumber() {
        // Same pattern as queryImsi, including closing the reader in finally.
        String phone;
        try {
            if (!mIsReaderConnected) {
                phone = ICCardInfo.RES_CARD_NO_DERVICE;
            } else if (!cardPowerOn()) {
                phone = ICCardInfo.RES_CARD_NO_DERVICE;
            } else {
                SimCardReader mSimReader = new SimCardReader(this);
                phone = mSimReader.queryPhoneNumber();
            }
        } catch (Exception e) {
            e.printStackTrace();
            phone = "-1";
        } finally {
            closedReader();
        }
        return phone;
    }

    /**
     * Same pattern as queryImsi, reading the USIM number.
     */
    public String queryUsimNo() {
        String uicc;
        try {
            if (!mIsReaderConnected) {
                uicc = ICCardInfo.RES_CARD_NO_DERVICE;
            } else if (!cardPowerOn()) {
                uicc = ICCardInfo.RES_CARD_NO_DERVICE;
            } else {
                SimCardReader mSimReader = new SimCardReader(this);
                uicc = mSimReader.queryUsimNumber();
            }
        } catch (Exception e) {
            e.printStackTrace();
            uicc = "-1";
        } finally {
            closedReader();
        }
        return uicc;
    }

    // 读取sim卡信息
    public ICCardInfo readCardInfo() {
        // CARDTYPE is "1" when the IMSI read returns "-1", and "0" otherwise. An ICCID of "-1"
        // marks the whole result as failed, with an empty ICCID. A power-on failure gives
        // RES_CARD_FAILED, not the no-device code the query methods return. The reader is always
        // closed afterwards.
        ICCardInfo carInfo = new ICCardInfo();
        String tag = null;
        String imsi = "";
        try {
            if (!mIsReaderConnected) {
                carInfo.retCode = ICCardInfo.RES_CARD_NO_DERVICE;
            } else if (!cardPowerOn()) {
                carInfo.retCode = ICCardInfo.RES_CARD_FAILED;
            } else {
                SimCardReader mSimReader = new SimCardReader(this);
                imsi = mSimReader.queryImsi();// 读取imsi
                tag = mSimReader.queryUsimNumber();// 读取iccid
                carInfo.CARDTYPE = "-1".equalsIgnoreCase(imsi) ? "1" : "0";
                if ("-1".equalsIgnoreCase(tag)) {
                    carInfo.retCode = ICCardInfo.RES_CARD_FAILED;
                    carInfo.ICCID = "";
                } else {
                    carInfo.retCode = ICCardInfo.RES_CARD_SUCCESS;
                    carInfo.ICCID = tag;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            carInfo.retCode = ICCardInfo.RES_CARD_FAILED;
        } finally {
            closedReader();
        }
        return carInfo;
    }

    /**
     * Integrated readers return readIDByIntegrated's result directly. Otherwise readCard runs
     * synchronously, and success needs both code 0 and a photo. Any other outcome is reported with
     * mErrorCode, or -99 if that is still 0.
     */
    @Override
    public IdentityCardZ readCardSync() {
        if (isIntegrated()) {
            return readIDByIntegrated();
        } else {
            readCard();

            // 没有照片说明一定失败
            if (info.resCode == 0 && info.avatar != null) {
                return info;
            }

            if (mErrorCode == 0) {
                mErrorCode = -99;
            }

            info.resCode = mErrorCode;

            return info;
        }
    }

    /**
     * Switches to the NFC slot and reads through a fresh SimCardReader; there is no connection or
     * power-on check.
     */
    public String readGZCard() {
        configICCardType(ICCardType.NFC_SLOT);
        SimCardReader mSimReader = new SimCardReader(this);
        return mSimReader.readCityCard();
    }

    /**
     * Unlike the query methods, this powers off instead of closing, so the connection flag stays
     * set.
     */
    public String readICCID() {
        if (!mIsReaderConnected) {
            Logger.warn(TAG, "未连接写卡器");
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        if (!cardPowerOn()) {
            return "-2";
        }
        SimCardReader mSimReader = new SimCardReader(this);
        String getICCID = mSimReader.readCardIccid();
        cardPowerOff();
        return getICCID;
    }

    /**
     * If the reader is not registered, it waits one second and tries to register once; failure
     * posts -10102 and stops. It sets the JSON flag globally, so idInfo posts the JSON string for
     * this read and for later reads.
     */
    public void readIDCardByJson() {
        Logger.info(TAG, "设备连接状态：" + mIsReaderConnected);
        if (!mIsReaderConnected) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mIsReaderConnected = registerOTGCardTemp();

            if (!mIsReaderConnected) {
                handlerError(-10102);
                return;
            }
        }

        CommonUtil.getInstance().setReturnJSON(true);

        if (isIntegrated()) {
            readIDByIntegrated();
        } else {
            readCard();
        }
    }

    /**
     * Sets the JSON flag globally and reads synchronously. Success returns the stored JSON.
     * Failure builds {"result": code, "message": "code tip"}, e.g. "-99 null" as the message when
     * the map has no entry for -99.
     */
    public String readIDCardByJsonSync() {
        CommonUtil.getInstance().setReturnJSON(true);

        String json = "";
        if (isIntegrated()) {
            readIDByIntegrated();
        } else {
            readCard();
        }

        if (info.resCode == 0 && info.avatar != null) {
            json = getMsgIDInfo();
        } else {
            if (mErrorCode == 0) {
                mErrorCode = -99;
            }

            info.resCode = mErrorCode;

            JSONObject errorJSON = new JSONObject();
            try {
                errorJSON.put("result", info.resCode);
                json = errorJSON.put("message", info.resCode + " " + (errorMap == null ? null : errorMap.get(info.resCode))).toString();
            } catch (JSONException e) {
            }
        }
        return json;
    }

    /**
     * OTG driver only. Sends 0x95 without a sub-command and keeps the hex data minus its last four
     * characters. A null reply throws at toBytes and ends in the catch, which returns an empty
     * string.
     */
    public String readIDCardDN() {
        String dnCode = "";
        try {
            ApduPacket apdu = otgReader.sendPackage(new ApduPacket().setCommand((byte) 0x95).setStatus((byte) 0x0));

            byte[] data = apdu.toBytes();

            String msg = null;
            if (apdu.toBytes() == null) {
                msg = "readIDCardDN null";
            } else if (data.length < 7) {
                msg = "readIDCardDN error length : " + HexUtils.toHexString(data, 0, 0, data.length);
            } else if (apdu.getStatus() == 0x00) { // 成功
                dnCode = HexUtils.toHexString(apdu.getData(), 0, 0, apdu.getData().length);
                if (!ValueUtil.isEmpty2(dnCode)) {
                    dnCode = dnCode.substring(0, dnCode.length() - 4);
                }
                return dnCode;
            } else {
                msg = "readIDCardDN status error: " + HexUtils.toHexString(data, 0, 0, data.length);
            }

            Logger.warn(TAG, msg);
        } catch (Exception e) {
            Logger.warn(TAG, "readIDCardDN Exception: " + e.getMessage());
        }
        return dnCode;
    }

    /**
     * Returns "-2" when power-on fails. It powers off but does not close, so the connection flag
     * stays set.
     */
    public String readIMSI() {
        if (!mIsReaderConnected) {
            Logger.warn(TAG, "未连接写卡器");
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        if (!cardPowerOn()) {
            return "-2";
        }
        SimCardReader mSimReader = new SimCardReader(this);

        String ret = mSimReader.readCardImsi();

        cardPowerOff();

        return ret;

    }

    /**
     * The serial branch skips the connection check, sends FFCA000000 and strips a trailing "9000"
     * from the hex reply. The OTG branch delegates to SimCardReader. In both branches a UID
     * shorter than 5 characters becomes "-4".
     */
    public String readM1CardUID() {
        String ret = "";

        if (isSerialPort) {
            try {
                if (readerDriver.powerOn() == null) {
                    return "-2";
                } else {
                    byte[] data = readerDriver.transmitCard(HexUtils.hexToBytes("FFCA000000"));
                    if (data != null) {
                        String res = HexUtils.toHexString(data, 0, 0, data.length);
                        if (res.endsWith("9000")) {
                            res = res.substring(0, res.length() - 4);
                        }
                        ret = res;
                    }
                    if (ret.length() < 5) {
                        ret = "-4";
                    }
                }

                readerDriver.powerOff();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            if (!mIsReaderConnected) {
                Logger.warn(TAG, "未连接写卡器");
                return ICCardInfo.RES_CARD_NO_DERVICE;
            }

            if (!cardPowerOn()) {
                return "-2";
            }
            SimCardReader mSimReader = new SimCardReader(this);

            ret = mSimReader.readM1CardUid();

            if (ret.length() < 5) {
                ret = "-4";
            }

            cardPowerOff();
        }

        return ret;
    }

    /**
     * Tries three SimCardReader variants in turn and moves on only while the result is exactly
     * "-1".
     */
    public String readMobileCardAllInfo() {
        String info;
        if (!mIsReaderConnected) {
            info = ICCardInfo.RES_CARD_NO_DERVICE;
        } else if (!cardPowerOn()) {
            info = "-2";
        } else {
            SimCardReader mSimReader = new SimCardReader(this);
            info = mSimReader.readMobileCardAllInfo();

            if (info.equals("-1")) {
                info = mSimReader.readMobileCardAllInfoXinjiang();
            }

            if (info.equals("-1")) {
                info = mSimReader.readMobileCardAllInfoLiaoning();
            }

            cardPowerOff();
        }
        return info;
    }

    /**
     * Powers off afterwards without closing; returns "-2" when power-on fails.
     */
    public String readMobileCardInfo() {

        String info;

        if (!mIsReaderConnected) {
            info = ICCardInfo.RES_CARD_NO_DERVICE;
        } else if (!cardPowerOn()) {
            info = "-2";
        } else {
            SimCardReader mSimReader = new SimCardReader(this);
            info = mSimReader.readMobileCardInfo();
            cardPowerOff();
        }
        return info;
    }

    /**
     * Same pattern as readMobileCardInfo, reading the card SN.
     */
    public String readMobileICCardSN() {
        String get;
        if (!mIsReaderConnected) {
            get = ICCardInfo.RES_CARD_NO_DERVICE;
        } else if (!cardPowerOn()) {
            get = "-2";
        } else {
            SimCardReader mSimReader = new SimCardReader(this);
            get = mSimReader.readMobileCardSn();
            cardPowerOff();
        }
        return get;
    }

    /**
     * Copies the ICCID bytes into the caller's array and returns 1 or 0 according to CARDTYPE.
     * Success requires retCode "0". It returns -1 on failure, including when the array is too
     * short for the copy.
     */
    @Override
    public int readSimICCID(byte[] arg0) {
        int ret;
        try {
            ICCardInfo info = readCardInfo();
            if (info.retCode.equals("0")) {
                if (info.CARDTYPE.equals("1")) {
                    byte[] TempByte = info.ICCID.getBytes();
                    System.arraycopy(TempByte, 0, arg0, 0, TempByte.length);
                    ret = 1;
                } else if (info.CARDTYPE.equals("0")) {
                    byte[] TempByte = info.ICCID.getBytes();
                    System.arraycopy(TempByte, 0, arg0, 0, TempByte.length);
                    ret = 0;
                } else {
                    ret = -1;
                }
            } else {
                ret = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }

    /**
     * 读取sim卡的imsi和短信中心号码
     */
    public String readSimIMSIAndMSGNumber() {
        // Joins the two reads with "&", e.g. "imsi&number", where each part is whatever
        // SimCardReader returned, error strings included.
        String res;
        if (!mIsReaderConnected) {
            Logger.warn(TAG, "未连接写卡器");
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        if (!cardPowerOn()) {
            return "-2";
        }
        SimCardReader mSimReader = new SimCardReader(this);

        res = mSimReader.readCardImsi() + "&" + mSimReader.readCardMsgNumber();

        cardPowerOff();

        return res;
    }

    @Override
    public boolean registerOTGCard() {
        mIsReaderConnected = registerOTGCardTemp();
        return mIsReaderConnected;
    }

    public void sdtReadIdCard() {
        otgReader.readRawIdData(true);
    }

    /**
     * The session key is a digest of the locale, the signature and the secret concatenated in that
     * order, so all three must be set first.
     */
    public void setAppSecretKey(String secretKey) {
        mManagerInfo.setSessionKey(DeviceInfo.digest(
                mManagerInfo.getLocale() + mManagerInfo.getSignature() + secretKey));
    }

    public void setDecodeServerListener(IDecodeIDServerListener serverListener) {
        if (isSerialPort) {
            readerDriver.setServerListener(serverListener);
        } else {
            otgReader.setDecodeServerListener(serverListener);
        }
    }

    public void setICCaryType(ICCardType ic_card_type) {
        configICCardType(ic_card_type);
    }

    /**
     * 设置无卡重试次数
     */
    public void setMaxTryCount(int cout) {
        // Applies only to the active driver.
        if (isSerialPort) {
            readerDriver.maxRetries = cout;
        } else {
            otgReader.retryCount = cout;
        }
    }

    /**
     * States only move forward within a read: a state not above nowState is ignored. The state is
     * recorded even when progress notices are off. States 10 to 16 map to 10, 30, 40, 50, 60, 80
     * and 95, e.g. state 13 posts 50. States below 10 post nothing, and a state above 16 maps to
     * 80.
     */
    @Override
    public void stateChanged(int state) {
        if (state <= nowState) {
            return;
        }

        nowState = state;

        if (!CommonUtil.getInstance().getProgressNotice()) {
            return;
        }

        int progress;
        if (state == 16) {
            progress = 95;
        } else if (state >= 15) {
            progress = 80;
        } else if (state >= 14) {
            progress = 60;
        } else if (state >= 13) {
            progress = 50;
        } else if (state >= 12) {
            progress = 40;
        } else if (state >= 11) {
            progress = 30;
        } else if (state >= 10) {
            progress = 10;
        } else {
            // 其他状态直接忽略
            return;
        }

        handlerMessage(10001, progress);
    }

    /**
     * Raw APDU exchange with the active driver; returns null on IOException.
     */
    @Override
    public byte[] transmitCard(byte[] bytes) {
        byte[] data;
        try {
            if (isSerialPort) {
                data = readerDriver.transmitCard(bytes);
            } else {
                data = otgReader.transmitCard(bytes);
            }
        } catch (IOException e) {
            data = null;
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Retry decision: true while tryCount is at most 4.
     */
    @Override
    public boolean tryAgain(int tryCount) {
        return tryCount <= 4;
    }

    /**
     * Marks the reader disconnected first, so the card methods refuse to run after the update
     * until registerOTGCard is called.
     */
    public int updateFirmware(String fileName, IUpdateProgressListener mListener) {
        mIsReaderConnected = false;
        return otgReader.updateReaderFirmware(fileName, mListener);
    }

    /**
     * 写IMSI到卡
     */
    private int writeIMSItoUnicom(String imsi) {
        // Same as writeIMSI, but it leaves the reader open so that writeSimCard can write the
        // message-center number next. Returns -4 when not connected, 2 when power-on fails and 0
        // after an exception.
        try {
            if (!mIsReaderConnected) {
                return -4; // "未连接写卡器!";
            } else if (!cardPowerOn()) {
                return 2; // "上电失败，请靠近或轻刷!";
            } else {
                SimCardReader mSimReader = new SimCardReader(this);

                return mSimReader.writeImsiSimple(imsi);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 写IMSI到卡
     */
    public int writeIMSI(String imsi) {
        // Closes the reader in every case, which clears the connection flag.
        try {
            if (!mIsReaderConnected) {
                return -4; // "未连接写卡器!";
            } else if (!cardPowerOn()) {
                return 2; // "上电失败，请靠近或轻刷!";
            } else {
                SimCardReader mSimReader = new SimCardReader(this);

                return mSimReader.writeImsiSimple(imsi);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closedReader();
        }
        return 0;
    }

    // 写信息中心号码
    public int writeMSGNumber(String number, byte byte1) {
        // Returns -4, 2 or 0 like writeIMSI, and also closes the reader afterwards.
        try {
            if (!mIsReaderConnected) {
                return -4;
            } else if (!cardPowerOn()) {

                return 2;
            } else {
                SimCardReader mSimReader = new SimCardReader(this);

                return mSimReader.writeMsgNumberDefault(number, byte1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closedReader();
        }
        return 0;
    }

    /**
     * 号卡写卡器写卡
     */
    public String writeMobileCard(String icc) {
        // Powers off afterwards; the connection flag stays set.
        String res;
        if (!mIsReaderConnected) {
            return ICCardInfo.RES_CARD_NO_DERVICE;
        } else if (!cardPowerOn()) {
            return "-2";
        } else {
            SimCardReader mSimReader = new SimCardReader(this);
            res = mSimReader.writeMobileCard(icc);
            cardPowerOff();
            return res;
        }
    }


    /**
     * 号卡写卡器写卡
     */
    public String writeMobileCardGuizhou(String data) {

        // Same pattern as writeMobileCard, using the template writer.
        String res;
        if (!mIsReaderConnected) {
            return ICCardInfo.RES_CARD_NO_DERVICE;
        } else if (!cardPowerOn()) {
            return "-2";
        } else {
            SimCardReader mSimReader = new SimCardReader(this);
            res = mSimReader.writeMobileCardTemplate(data);
            cardPowerOff();
            return res;
        }
    }

    /**
     * 号卡写卡器写卡
     */
    public String writeMobileCardSicuan(String icc) {
        String res;
        if (!mIsReaderConnected) {
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }
        if (!cardPowerOn()) {
            return "-2";
        } else {
            SimCardReader mSimReader = new SimCardReader(this);
            res = mSimReader.writeMobileCardSichuan(icc);
            cardPowerOff();
            return res;
        }
    }

    /**
     * The local SimCardReader shadows the field. A result of "0" is returned unchanged; otherwise
     * it is split on "||" and the second part is returned, e.g. "1||-5" gives "-5". A result
     * without "||" throws and gives "-3". A power-on failure returns RES_CARD_FAILED, and the
     * reader is always closed.
     */
    public String writeScaleCard(String accoutno, String accountname, String sinot, String contomid) {
        String result;
        try {
            if (!mIsReaderConnected) {
                return ICCardInfo.RES_CARD_NO_DERVICE;
            }
            if (!cardPowerOn()) {
                return ICCardInfo.RES_CARD_FAILED;
            }
            SimCardReader mSimCardReader = new SimCardReader(this);
            result = mSimCardReader.insertCard(accoutno, accountname, sinot, contomid);
            Logger.log("DEBUG", "" + result);
            if ("0".equals(result)) {
                return "0";
            } else {
                String[] temp = result.split("\\|\\|");
                return temp[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "-3";
        } finally {
            closedReader();
        }
    }

    /**
     * Writes the IMSI, then the message-center number, and both writes must return 1. The first
     * write leaves the reader open and the second closes it; if the first write fails, the reader
     * stays open.
     */
    @Override
    public boolean writeSimCard(String imsi, String bulidSmsCenterNumber) {

        int i = writeIMSItoUnicom(imsi);
        if (i != 1) {
            return false;
        }
        i = writeMSGNumber(bulidSmsCenterNumber, (byte) 0);
        if (i != 1) {

            return false;
        }
        return true;
    }

    /**
     * 当前读取的姓名
     */
    private String idName = "";

    /**
     * 当前读取的证件号
     */
    private String idCode = "";

}
