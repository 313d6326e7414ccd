/*
 * Exposes a serial-port card reader to Android callers through a CardReaderDriver that is given
 * this object as its state listener, card-info listener and retry policy. An identity-card read
 * blocks in the driver, and results, progress and errors are posted as Messages to the caller's
 * Handler. SIM and contactless helpers follow one pattern: check mIsReaderConnected, power the
 * card on, and pass this object to a SimCardReader as its CardOperations so its APDUs come back
 * through transmitCard. They then either power the card off or close the reader, and a closed
 * reader needs registerReader again. One static background thread per process refreshes an auth
 * token about once a day, skipping any cycle that starts while an identity read is running.
 */
package sunrise.serialport;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.renletro.icardreader.model.ICCardInfo;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.icardreader.tools.ICCardType;
import com.renletro.auth.AuthServerClient;
import com.renletro.auth.CardInfoListener;
import com.renletro.auth.CardReaderDriver;
import com.renletro.auth.DeviceInfo;
import com.renletro.auth.Logger;
import com.renletro.auth.ReaderConfig;
import com.renletro.auth.ReaderSingleton;
import com.renletro.auth.ReaderStateListener;
import com.renletro.auth.RetryPolicy;
import com.renletro.auth.SdkManager;
import com.renletro.auth.ServerAddress;
import com.renletro.card.CardOperations;
import com.renletro.card.SimCardReader;
import com.renletro.packet.ApduPacket;
import com.renletro.util.HexUtils;
import com.renletro.codec.IdCardParser;
import com.renletro.device.ReaderInfo;
import com.renletro.reader.IDecodeIDServerListener;
import com.renletro.reader.serialport.SerialPortReader;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sunrise.api.CommonUtil;
import sunrise.api.ReaderType;

public class SRSerialPortCardReader implements ISRSerialPortCardReader, ReaderStateListener, CardInfoListener, RetryPolicy, CardOperations
{
    private static final String TAG = "SRotgCardReader";
    /**
     * Static, so it is shared by every instance and by the refresh thread. It is true only while
     * readCard(long) runs, and the refresh thread skips its token fetch while it is set.
     */
    private static boolean isReadingID;
    private Handler mHandler;
    private Map<Integer, String> errorMap = null;
    private Context mContext;
    private CardReaderDriver readerDriver;
    /**
     * Starts as a 16-byte array. getDeviceInfo replaces it on success and returns the previous
     * array if the driver call fails.
     */
    private byte[] readerId = new byte[16];
    private String hardwareVersion = "";
    /**
     * Holds the current identity-card result. Each readCard replaces it with a fresh object and
     * idInfo replaces it again, and the sync readers inspect it after readCard returns.
     */
    private IdentityCardZ info;
    private ReaderConfig mManagerInfo;
    /**
     * Default read timeout of 30,000 ms, used by the no-argument readCard.
     */
    private long mTimeOut = 1000 * 30;
    private boolean mIsReaderConnected;
    /**
     * Highest state reported by stateChanged since the last readCard, which resets it to 0.
     * connectStatus treats 0 as not connected.
     */
    private int nowState;
    /**
     * Last code passed to handlerError. readCard does not reset it, so a sync read can report an
     * earlier read's code.
     */
    private int mErrorCode;
    /**
     * Last progress value posted. Starting at -1 lets the first progress value, 10, through the
     * duplicate filter.
     */
    private int progressTemp = -1;
    private SerialPortReader serialPortReader = new SerialPortReader();
    private static final Object INIT_THREAD_LOCK = new Object();
    /**
     * Volatile so the refresh loop sees stopInitThread clearing it. Its identity check is what
     * ends the loop.
     */
    private static volatile Thread initThread;

    @Override
    public void readCard()
    {
        // Uses mTimeOut, so the read waits up to 30 seconds.
        readCard(mTimeOut);
    }

    public void setTheServer(String ip, int port)
    {
        // Clearing first means the config keeps exactly one server address afterwards.
        mManagerInfo.clearListeners();
        mManagerInfo.addListener(new ServerAddress()
                .setHost(ip).setPort(port));

    }

    public void readCard(int timeout)
    {
        // Converts seconds to milliseconds in int arithmetic before widening, e.g. 5 becomes 5000;
        // inputs above about 2,147,483 seconds overflow.
        timeout = timeout * 1000;
        readCard((long) timeout);

    }

    @Override
    public void setTheServer(String ip, int port, String ip2, int port2)
    {
        // Clears the list, then adds both addresses in argument order, first server before second.
        mManagerInfo.clearListeners();
        mManagerInfo.addListener(new ServerAddress()
                .setHost(ip).setPort(port));
        mManagerInfo.addListener(new ServerAddress()
                .setHost(ip2).setPort(port2));
    }

    /**
     * Blocks in waitForConnect for up to timeout ms. A nonzero return goes to handlerError and
     * into info.resCode, and any exception maps to -4. The finally block clears isReadingID on
     * every path so the refresh thread can run again.
     */
    private void readCard(long timeout)
    {
        isReadingID = true;
        // Resets the filter so this read's progress is not hidden behind the previous read's
        // highest value.
        progressTemp = -1;
        CommonUtil.getInstance().setFileLog(false);


        Logger.debug("readCard:" + timeout);
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddhhmmss");
        df.format(new Date());

        // A fresh object means fields from an earlier read do not survive into this one.
        info = new IdentityCardZ();

        try {
            mManagerInfo.setMode(2);
            // Lets stateChanged accept the low states this read reports.
            nowState = 0;
            //send read ID cmd
            int i = readerDriver.waitForConnect(timeout);
            if (i != 0) {
                handlerError(i);
                info.resCode = i;
            }
        } catch (Exception e) {
            e.printStackTrace();
            handlerError(-4);
            info.resCode = -4;
        } finally {
            isReadingID = false;
        }
    }


    public SRSerialPortCardReader(Handler handler, Context context)
    {
        mHandler = handler;
        mContext = context;
        // Takes the SDK's shared config if one exists. Label and device id are set on it before
        // initReader because the driver is built with this same config object.
        mManagerInfo = SdkManager.getInstance().getConfig();
        if (mManagerInfo == null) {
            mManagerInfo = new ReaderConfig();
        }
        mManagerInfo.setLabel(getAppId());
        mManagerInfo.setDeviceId(DeviceInfo.getDeviceId(context));
        initReader();
        SdkManager.init(context);
    }

    /**
     * Records the code, looks up its text, and posts a Message whose what, arg1 and arg2 are all
     * the code and whose obj is the text, which is null if the map has no entry. Logging sits in
     * finally, so it runs even if posting throws.
     */
    private void handlerError( int errorCode)
    {
        try {
            mErrorCode = errorCode;
            String error = errorMap.get(errorCode);
            if (mHandler != null) {
                mHandler.obtainMessage(errorCode, errorCode, errorCode, error).sendToTarget();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            Logger.error("读身份证失败: "+ errorCode);
        }
    }

    /**
     * Posts what as what, arg1 and arg2. For what 10001, obj must be an Integer, and a value not
     * above the last posted one is dropped, e.g. 40 arriving after 50 is never sent.
     */
    private void handlerMessage(int what, Object obj)
    {

        if (mHandler != null) {
            //过滤重复的进度信息
            if (what == 10001) {
                int progress = (Integer) obj;
                if (progress <= progressTemp) {
                    return;
                }
                progressTemp = progress;
            }

            mHandler.obtainMessage(what, what, what, obj).sendToTarget();
        }
    }


    private void initErrorMap()
    {

        errorMap = DeviceInfo.getErrorMap();
    }

    private void initReader()
    {

        // This object fills three listener roles, so driver callbacks land in stateChanged, idInfo
        // and tryAgain.
        readerDriver = new CardReaderDriver(mContext, this, this, this, mManagerInfo,serialPortReader);

        initErrorMap();
        // For any other reader type, construction stops here, with no IMEI set and no refresh
        // thread started.
        if (CommonUtil.getInstance().getReaderType() != ReaderType.SERIAL_PORT) {
            return;
        }
        mManagerInfo.setImei(DeviceInfo.INSTANCE.getImeiCode(mContext));

        // Because initThread is static, only the first instance to get here starts the thread.
        // That thread keeps using the first instance's mManagerInfo for every refresh.
        if (initThread == null) {
            initThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The loop ends once initThread no longer refers to this thread. A caught
                    // InterruptedException clears the interrupt flag, so isInterrupted alone does
                    // not stop it.
                    while (initThread == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {
                        if(!isReadingID) {
                            mManagerInfo.setMode(2);
                            mManagerInfo.setChannel("");
                            // Forces a new token on every cycle instead of reusing a cached one. A
                            // failure is only logged, and the loop still waits for the next cycle.
                            AuthServerClient.INSTANCE.forceRefresh = true;
                            int authRes = AuthServerClient.INSTANCE.fetchToken(mManagerInfo);
                            if (authRes != 0) {
                                Logger.warn(TAG, "authRes err: " + authRes);
                            }
                        }
                        synchronized (INIT_THREAD_LOCK) {
                            try {
                                // Sleeps 82,800,000 ms (23 hours) unless stopInitThread calls
                                // notify first. An interrupt is swallowed here, and the loop
                                // condition then decides whether to continue.
                                INIT_THREAD_LOCK.wait(1000L * 60 * 60 * 23);//23小时
                            } catch (InterruptedException e) {

                            }
                        }
                    }
                }

            });
            initThread.start();
        }
    }
    /**
     * Interrupts the thread and notifies under the lock to wake it from its wait, then clears the
     * field so the loop's identity check fails. A later initReader can then start a new thread.
     */
    public static void stopInitThread() {
        Thread t = initThread;
        if (t != null) {
            t.interrupt();
            synchronized (INIT_THREAD_LOCK) {
                INIT_THREAD_LOCK.notify();
            }
            initThread = null;
        }
    }


    /**
     * Returns -4 when not connected, 2 when power-on fails, or the writer's result, and 0 if
     * anything throws. It leaves the reader open, which lets writeSimCard call writeMSGNumber
     * next.
     */
    private int writeIMSItoUnicom(String newImsi)
    {

        try {
            if (!mIsReaderConnected) {
                return -4;
            }

            if (!cardPowerOn()) {
                return 2;
            }

            SimCardReader simCardReader = new SimCardReader(this);
            return simCardReader.writeImsiSimple(newImsi);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * Powers the card on, returns its reset answer as hex and powers off. It returns the no-device
     * code when not connected and "-2" on an IOException.
     */
    public String GetSIMATR()
    {
        if (!mIsReaderConnected) {
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }
        String imsi = "";

        try {
            byte[] ResetResult = readerDriver.powerOn();
            imsi = HexUtils.toHexString(ResetResult, 0, 0, ResetResult.length);
            readerDriver.powerOff();
            return imsi;
        } catch (IOException e) {
            e.printStackTrace();
            return "-2";
        }
    }

    /**
     * Returns the raw reset answer, or null on IOException, and leaves the card powered.
     */
    public byte[] cardPowerAtr()
    {
        try {
            return readerDriver.powerOn();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    @Override
    public void cardPowerOff()
    {
        try {
            readerDriver.powerOff();
        } catch (IOException e) {
        }
    }

    /**
     * True only when the driver returns a non-null reset answer. The card stays powered so the
     * SimCardReader that follows can exchange APDUs.
     */
    @Override
    public boolean cardPowerOn()
    {
        try {
            byte[] ResetResult = readerDriver.powerOn();
            if (ResetResult == null) {
                return false;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public int checkNotContactCardType()
    {
        // The slot change persists on the driver, so later operations also use the contactless
        // slot until setICCaryType or another method changes it.
        readerDriver.setSlotType(ICCardType.NFC_SLOT);
        int res = 0;
        String ResetResult = null;
        byte[] output = null;
        try {
            output = readerDriver.powerOn();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (output != null) {
            ResetResult = HexUtils.toHexString(output, 0, 0, output.length);
        }

        // Results: -1 when there is no answer or its hex is 4 chars or shorter, 2 when it starts
        // with "3B" and is exactly 40 hex chars (20 bytes), 1 for any other "3B" answer, and 0
        // otherwise. The card is left powered.
        if (ResetResult != null && ResetResult.length() > 4) {
            if (ResetResult.startsWith("3B")) {
                if (ResetResult.length() == 40) {
                    res = 2;
                } else {
                    res = 1;
                }
            }
        } else {
            res = -1;
        }
        return res;
    }

    public void closedReader()
    {
        try {
            readerDriver.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even if close throws, so every later connected-only method reports no device
        // until registerReader succeeds again.
        mIsReaderConnected = false;
    }

    public boolean connectStatus()
    {
        boolean status = mIsReaderConnected;
        if (status) {
            // stateChanged stores any state above the current one, so any reported state above 0
            // makes this true while connected.
            if (nowState == 0) {
                status = false;
            }
        }
        return status;
    }

    public void enableAutoServer(boolean isauto)
    {
        if (!isauto) {
            // Passing false opens with a null host and port 0. Passing true opens a fixed host on
            // port 6100.
            ReaderSingleton.getInstance().open(null, 0);
        } else {
            ReaderSingleton.getInstance().open("id.decoder.example", 6100);
        }
    }

    public String getAPIVersion()
    {
        return mManagerInfo.getApiVersion();
    }

    public String getAppId()
    {
        // Looks up this app's own ApplicationInfo and returns its packageName. It returns null if
        // the lookup fails, and the constructor uses the result as the config label.
        String packageName = mContext.getPackageName();
        String appId = null;
        try {
            PackageManager manager = mContext.getPackageManager();
            ApplicationInfo appInfo = manager.getApplicationInfo(packageName, 0);
            appId = appInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appId;
    }

    public String getDeviceId()
    {

        return DeviceInfo.getDeviceId(mContext);
    }

    public ReaderInfo getDeviceInfo()
    {
        Logger.debug("getDeviceInfo");
        ReaderInfo info = new ReaderInfo();
        try {
            // Stores the device-info string's bytes in readerId, so getDeviceInfo and the field
            // stay in step.
            readerId = readerDriver.getDeviceInfo().getBytes();
        } catch (IOException e) {
            e.printStackTrace();
        }
        info.data = readerId;
        // Every ReaderInfo built here has type 3.
        info.type = 3;
        return info;
    }

    public String getHardwareVersion()
    {
        String result = null;
        // Sends command 0x26 with sub-command 0x26 and decodes the reply with the platform default
        // charset. It returns null when no packet comes back and leaves the hardwareVersion field
        // unchanged.
        ApduPacket responsePacket = readerDriver.transCmd(new ApduPacket().setCommand((byte) 0x26).setStatus((byte) 0).setSubCommand((byte) 0x26));

        if (responsePacket != null) {
            result = new String(responsePacket.getData());
        }
        return result;
    }

    public String getIDSerialNumber()
    {
        return mManagerInfo.getSessionId();
    }

    public String getIdCardDn()
    {
        // Switches the driver to the ID slot. This persists for later calls.
        readerDriver.setSlotType(ICCardType.NFC_ID_SLOT);
        ApduPacket requestPacket = new ApduPacket().setCommand((byte) 0x95).setStatus((byte) 0);
        //send get data detail
        ApduPacket responsePacket = readerDriver.transCmd(requestPacket);
        String result = null;
        if (responsePacket != null && responsePacket.getData() != null && responsePacket.getData().length > 0) {
            byte[] output = responsePacket.getData();
            // Drops the last two response bytes, e.g. a 10-byte reply gives 8 bytes, which is 16
            // hex chars.
            result = HexUtils.toHexString(output, 0, 0, output.length - 2);

        }
        return result;
    }

    public String getMsgIDInfo()
    {
        // idInfo and readIDCardByJsonSync send this string as the result when JSON output is on.
        return readerDriver.getReaderId();
    }

    public String getReaderName()
    {
        try {
            return readerDriver.getReaderName();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getSN()
    {
        try {
            // Returns the same driver call as getDeviceInfo, but as a string, or null on
            // IOException.
            return readerDriver.getDeviceInfo();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<String> getSerialPortList()
    {
        return serialPortReader.getSerialPortDevice();
    }

    public String getSoftVersion()
    {
        return mManagerInfo.getSdkVersion();
    }

    public void idImage(byte[] idImage)
    {
        // Writes into whatever object info holds now. The sync readers count a read as successful
        // only when avatar is non-null.
        info.avatar = idImage;

    }

    @Override
    public void idInfo(IdentityCardZ idCardInfo)
    {
        // Replaces info with the driver's object. On code 0 it posts what 0 carrying either
        // getMsgIDInfo's string or the object, depending on the global JSON flag; any other code
        // goes to handlerError.
        info = idCardInfo;

        if (idCardInfo.resCode == 0) {
            if (mHandler != null) {
                if (CommonUtil.getInstance().isReturnJSON()) {
                    mHandler.obtainMessage(0, 0, 0, getMsgIDInfo())
                            .sendToTarget();
                } else {
                    mHandler.obtainMessage(0, 0, 0, info)
                            .sendToTarget();
                }
            }
        } else {
            handlerError(idCardInfo.resCode);
        }
    }

    public void idInfoText(byte[] text)
    {
        info.originalBytes = text;
        // Keeps both the raw bytes and their parsed text on the current result.
        info.originalString = IdCardParser.toText(text);
    }



    /**
     * 是否自动连接
     *
     * @param isauto false 不自动连接
     */
    public void isAutoDServer(boolean isauto)
    {
        // Only stores the flag in the shared config.
        mManagerInfo.setAutoConnect(isauto);
    }

    public void onNetDelayChange(long delay)
    {

    }

    public String queryImsi()
    {

        // Shares the pattern of queryPhoneNumber and queryUsimNo: the finally block closes the
        // reader on every path, including the not-connected return, and "-1" comes back only when
        // an exception is caught.
        try {
            if (!mIsReaderConnected) {
                return ICCardInfo.RES_CARD_NO_DERVICE;
            }

            if (!cardPowerOn()) {
                return ICCardInfo.RES_CARD_NO_DERVICE;
            }

            SimCardReader simCardReader = new SimCardReader(this);
            return simCardReader.queryImsi();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closedReader();
        }
        return "-1";
    }


    public String queryPhoneNumber()
    {

        try {
            if (!mIsReaderConnected) {
                return ICCardInfo.RES_CARD_NO_DERVICE;
            }

            if (!cardPowerOn()) {
                return ICCardInfo.RES_CARD_NO_DERVICE;
            }
            SimCardReader simCardReader = new SimCardReader(this);
            // The reader is closed after the return value is computed, so the number is read
            // first.
            return simCardReader.queryPhoneNumber();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closedReader();
        }
        return "-1";
    }

    public String queryUsimNo()
    {
        try {
            if (!mIsReaderConnected) {
                return ICCardInfo.RES_CARD_NO_DERVICE;
            }

            if (!cardPowerOn()) {
                return ICCardInfo.RES_CARD_NO_DERVICE;
            }

            SimCardReader simCardReader = new SimCardReader(this);
            // The reader is closed before the caller sees this result, so another query needs
            // registerReader first.
            return simCardReader.queryUsimNumber();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closedReader();
        }
        return "-1";
    }

    //获取ICCID 3G 4G
    public ICCardInfo readCardInfo()
    {
        // Fills an ICCardInfo with the no-device or failed code before any query. After the
        // queries it closes the reader on every path, so readSimICCID leaves the reader closed
        // too.
        ICCardInfo iccInfo = new ICCardInfo();
        try {

            if (!mIsReaderConnected) {
                iccInfo.retCode = ICCardInfo.RES_CARD_NO_DERVICE;
                return iccInfo;
            }

            if (!cardPowerOn()) {
                iccInfo.retCode = ICCardInfo.RES_CARD_FAILED;
                return iccInfo;
            }

            SimCardReader simCardReader = new SimCardReader(this);
            String imsi = simCardReader.queryImsi();
            String iccid = simCardReader.queryUsimNumber();
            // Type "1" when the IMSI query answers "-1", otherwise "0". Only the ICCID result
            // decides success.
            iccInfo.CARDTYPE = ("-1".equalsIgnoreCase(imsi)) ? "1" : "0";

            if ("-1".equalsIgnoreCase(iccid)) {
                //错误
                iccInfo.retCode = ICCardInfo.RES_CARD_FAILED;
                iccInfo.ICCID = "";
            } else {
                iccInfo.retCode = ICCardInfo.RES_CARD_SUCCESS;
                iccInfo.ICCID = iccid;
            }

        } catch (Exception e) {
            e.printStackTrace();
            iccInfo.retCode = ICCardInfo.RES_CARD_FAILED;
        } finally {
            closedReader();
        }

        return iccInfo;
    }


    /***
     * 返回同步身份证信息
     *
     * @return
     */
    @Override
    public IdentityCardZ readCardSync()
    {

        // Blocks for the default timeout. Success requires resCode 0 and an avatar; otherwise
        // resCode becomes mErrorCode, or -99 when no error was recorded.
        readCard();
        if (info.resCode == 0 && info.avatar != null) {

        } else {
            if (mErrorCode == 0) {
                mErrorCode = -99;
            }
            info.resCode = mErrorCode;
        }

        return info;
    }

    /**
     * 读取市民卡的信息
     *
     * @return
     */
    public String readGZCard()
    {
        // Does not check the connection or power the card on first. It only moves the slot to
        // contactless before reading.
        SimCardReader simCardReader = new SimCardReader(this);
        readerDriver.setSlotType(ICCardType.NFC_SLOT);
        return simCardReader.readCityCard();
    }

    public String readICCID()
    {
        // Unlike the query methods, this powers the card off afterwards but keeps the reader open,
        // and it returns "-2" when power-on fails.
        if (!mIsReaderConnected) {
            Logger.warn(TAG, "未连接写卡器");
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        if (!cardPowerOn()) {
            return "-2";
        }
        SimCardReader simCardReader = new SimCardReader(this);
        String iccid = simCardReader.readCardIccid();
        cardPowerOff();
        return iccid;
    }

    public void readIDCardByJson()
    {
        // Sets the global JSON flag and never clears it, so later reads and idInfo results also
        // use JSON until it is reset elsewhere.
        CommonUtil.getInstance().setReturnJSON(true);
        readCard();
    }

    public String readIDCardByJsonSync()
    {
        CommonUtil.getInstance().setReturnJSON(true);
        readCard();

        String ret = "";
        if (info.resCode == 0 && info.avatar != null) {
            ret = getMsgIDInfo();
        } else {
            if (mErrorCode == 0) {
                mErrorCode = -99;

            }
            info.resCode = mErrorCode;
            // Builds {"result": code, "message": "code text"}, e.g. code -4 with map text "x"
            // gives message "-4 x". A code with no map entry gives the text "null".
            JSONObject object = new JSONObject();
            try {
                object.put("result", info.resCode);
                object.put("message", info.resCode + " " + errorMap.get(info.resCode));
                ret = object.toString();
            } catch (JSONException e) {
                ret = "";
            }
        }
        return ret;
    }

    public String readIMSI()
    {

        if (!mIsReaderConnected) {
            Logger.warn(TAG, "未连接写卡器");
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }
        if (!cardPowerOn()) {
            return "-2";
        }
        SimCardReader simCardReader = new SimCardReader(this);
        // Powers off but leaves the reader open. It returns "-2" if power-on fails.
        String imsi = simCardReader.readCardImsi();
        cardPowerOff();
        return imsi;

    }

    public String readM1CardUID()
    {
        String CmdGetUID = "FFCA000000";
        String uid = "";
        try {
            // Uses the contactless slot, and this persists for later calls. It returns "-2" when
            // no reset answer arrives.
            readerDriver.setSlotType(ICCardType.NFC_SLOT);
            byte[] output = readerDriver.powerOn();
            if (output == null) {
                return "-2";
            }
            byte[] send = HexUtils.hexToBytes(CmdGetUID);
            output = readerDriver.transmitCard(send);
            if (output != null) {
                uid = HexUtils.toHexString(output, 0, 0, output.length);
                // Strips a trailing "9000", e.g. "04A1B2C39000" gives "04A1B2C3". A result shorter
                // than 5 chars becomes "-4". If an IOException is caught, the method returns uid
                // as it stands, which is empty if transmit threw.
                if (uid.endsWith("9000")) {
                    uid = uid.substring(0, uid.length() - 4);
                }
            }
            if (uid.length() < 5) {
                uid = "-4";

            }
            readerDriver.powerOff();

            return uid;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return uid;
    }

    public String readMobileCardAllInfo()
    {
        if (!mIsReaderConnected) {
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        if (!cardPowerOn()) {
            return "-2";
        }
        SimCardReader simCardReader = new SimCardReader(this);
        // Tries three read variants in order and moves to the next only when the previous returns
        // "-1". The card is powered off afterwards and the reader stays open.
        String imsi = simCardReader.readMobileCardAllInfo();
        if (imsi.equals("-1")) {
            imsi = simCardReader.readMobileCardAllInfoXinjiang();
        }
        if (imsi.equals("-1")) {
            imsi = simCardReader.readMobileCardAllInfoLiaoning();
        }

        cardPowerOff();

        return imsi;
    }

    public String readMobileCardInfo()
    {

        if (!mIsReaderConnected) {
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        if (!cardPowerOn()) {
            return "-2";
        }
        SimCardReader simCardReader = new SimCardReader(this);
        // Same guard codes as readMobileCardAllInfo: no-device when not connected and "-2" when
        // power-on fails. The reader stays open.
        String imsi = simCardReader.readMobileCardInfo();

        cardPowerOff();

        return imsi;
    }

    /**
     * 读取移动卡卡号
     *
     * @return
     */
    public String readMobileICCardSN()
    {
        if (!mIsReaderConnected) {
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        if (!cardPowerOn()) {
            return "-2";
        }
        SimCardReader simCardReader = new SimCardReader(this);
        // Powers the card off afterwards but does not close the reader.
        String imsi = simCardReader.readMobileCardSn();

        cardPowerOff();

        return imsi;
    }

    @Override
    public int readSimICCID(byte[] simid)
    {
        try {
            // Returns 1 for type "1" and 0 for type "0" after copying the ICCID bytes into simid.
            // It returns -1 if retCode is not "0" or if anything throws, e.g. simid shorter than
            // the ICCID. readCardInfo has already closed the reader.
            ICCardInfo iccInfo = readCardInfo();
            if (iccInfo.retCode.equals("0")) {
                if (iccInfo.CARDTYPE.equals("1")) {
                    byte[] v = iccInfo.ICCID.getBytes();
                    System.arraycopy(v, 0, simid, 0, v.length);
                    return 1;
                } else if (iccInfo.CARDTYPE.equals("0")) {
                    byte[] v = iccInfo.ICCID.getBytes();
                    System.arraycopy(v, 0, simid, 0, v.length);
                    return 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    public String readSimIMSIAndMSGNumber()
    {
        if (!mIsReaderConnected) {
            Logger.warn(TAG, "未连接写卡器");
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }

        if (!cardPowerOn()) {
            return "-2";
        }
        SimCardReader simCardReader = new SimCardReader(this);
        String imsi = simCardReader.readCardImsi();
        String sms = simCardReader.readCardMsgNumber();
        // Joins the two values as "imsi&number". The card is powered off and the reader stays
        // open.
        imsi += "&" + sms;
        cardPowerOff();

        return imsi;
    }


    @Override
    public boolean registerReader(String com, int bound)
    {
        // A null or empty port only runs module discovery and returns its result; it does not
        // change mIsReaderConnected. Otherwise the flag is true only when openReader returns 0.
        if (com == null || com.isEmpty()) {
            return serialPortReader.findMyMoudle(mContext);
        }
        int i = readerDriver.openReader(com, bound);
        if(i == 0){
            mIsReaderConnected  = true;
        }else{
            mIsReaderConnected = false;
        }
        Logger.debug("串口注册结果:"+mIsReaderConnected);
        return mIsReaderConnected;


    }

    public void setAppSecretKey(String appsecretkey)
    {
        // Hashes the API URL, locale and key concatenated in that order, so changing any of them,
        // or their order, changes the session key.
        String sessionKey = DeviceInfo.digest(mManagerInfo.getApiUrl() + mManagerInfo.getLocale() + appsecretkey);
        mManagerInfo.setSessionKey(sessionKey);
    }

    public void setDecodeServerListener(IDecodeIDServerListener idDecodeServerListener)
    {

        readerDriver.setServerListener(idDecodeServerListener);
    }

    public void setICCaryType(ICCardType type)
    {
        readerDriver.setSlotType(type);
    }

    public void setMaxTryCount(int count)
    {
        // Writes the driver's public field directly and does no range check.
        readerDriver.maxRetries = count;
    }


    @Override
    public void stateChanged(int state)
    {
        // Ignores states not above the current one, so progress only rises within a read.
        if (state <= nowState) {
            return;
        }
        nowState = state;
        Integer progress;

        // Maps states to progress: 16 gives 95, above 16 gives 80 via the second branch, 15 gives
        // 80, and 12 gives 40. States below 10 are stored but post nothing.
        if (nowState == 16) {
            progress = 95;
        } else if (nowState >= 15) {

            progress = 80;
        } else if (nowState >= 14) {

            progress = 60;
        } else if (nowState >= 13) {

            progress = 50;
        } else if (nowState >= 12) {

            progress = 40;
        } else if (nowState >= 11) {

            progress = 30;
        } else if (nowState >= 10) {
            progress = 10;
        } else {
            return;
        }
        handlerMessage(10001, progress);

    }




    @Override
    public byte[] transmitCard(byte[] input)
    {
        try {
            byte[] response = readerDriver.transmitCard(input);
            return response;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean tryAgain(int time)
    {
        // Allows another attempt for any time up to and including 4.
        if (time > 4) {
            return false;
        }
        return true;
    }

    /**
     * @param imsi     IMSI号
     */
    public int writeIMSI(String imsi)
    {

        // Returns the same codes as the other IMSI writer, but the finally block closes the reader
        // on every path.
        try {
            if (!mIsReaderConnected) {
                return -4;
            }

            if (!cardPowerOn()) {
                return 2;
            }

            SimCardReader simCardReader = new SimCardReader(this);

            return simCardReader.writeImsiSimple(imsi);


        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            closedReader();
        }

        return 0;
    }


    public int writeMSGNumber(String msisdn, byte sipMsgFlag)
    {
        // Returns -4 when not connected, 2 when power-on fails, the writer's result, or 0 if
        // anything throws. It closes the reader on every path.
        try {
            if (!mIsReaderConnected) {
                return -4;
            }

            if (!cardPowerOn()) {
                return 2;
            }

            SimCardReader simCardReader = new SimCardReader(this);

            return simCardReader.writeMsgNumberDefault(msisdn, sipMsgFlag);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closedReader();
        }

        return 0;


    }

    public String writeMobileCard(String info) {
        // Returns no-device when not connected and "-2" when power-on fails. The card is powered
        // off afterwards and the reader stays open.
        if (!mIsReaderConnected) {
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }
        if (!cardPowerOn()) {
            return "-2";
        }
        SimCardReader simCardReader = new SimCardReader(this);
        String imsi = simCardReader.writeMobileCard(info);
        cardPowerOff();

        return imsi;
    }

    @Override
    public boolean writeSimCard(String imsi, String msisdn)
    {
        // Succeeds only when both writes return 1. A failed IMSI write short-circuits the number
        // write, and the number write closes the reader.
        return writeIMSItoUnicom(imsi) == 1 && writeMSGNumber(msisdn, (byte) 0x00) == 1;
    }

    public String writeMobileCardGuizhou(String info) {
        // Same guards and power-off as writeMobileCard, but uses the template writer.
        if (!mIsReaderConnected) {
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }
        if (!cardPowerOn()) {
            return "-2";
        }

        SimCardReader simCardReader = new SimCardReader(this);
        String imsi = simCardReader.writeMobileCardTemplate(info);
        cardPowerOff();

        return imsi;
    }
    public String writeMobileCardSicuan(String  info){
        // Same guards and power-off as writeMobileCard, with a different writer.
        if (!mIsReaderConnected) {
            return ICCardInfo.RES_CARD_NO_DERVICE;
        }
        if (!cardPowerOn()) {
            return "-2";
        }

        SimCardReader simCardReader = new SimCardReader(this);
        String imsi = simCardReader.writeMobileCardSichuan(info);
        cardPowerOff();

        return imsi;
    }

    public String writeScaleCard(String providerCode, String rechargeValue, String orderNo, String jsonObjectOther) {
        try {
            if(!this.mIsReaderConnected) {
                return ICCardInfo.RES_CARD_NO_DERVICE;
            } else if(!this.cardPowerOn()) {
                return ICCardInfo.RES_CARD_FAILED;
            } else {
                SimCardReader simCardReader = new SimCardReader(this);
                String ret = simCardReader.insertCard(providerCode, rechargeValue, orderNo, jsonObjectOther);
                Logger.info("DEBUG", ret + "");
                // Returns "0" unchanged, otherwise the second "||"-separated field, e.g.
                // "1||timeout" gives "timeout". A result without "||" throws, and the catch
                // returns "-3". The reader is closed in every case.
                return "0".equals(ret)?"0":ret.split("\\|\\|")[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "-3";
        } finally {
            this.closedReader();
        }
    }


}
