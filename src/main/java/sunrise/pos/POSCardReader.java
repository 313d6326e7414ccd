/*
 * Wraps a model-specific card reader on POS terminals and exposes ID-card reading, SIM and IC card
 * operations and server configuration through it. The constructor loads the shared SDK config and
 * picks the reader from the device model. It then builds an NFC ID-card reader and a SIM card
 * reader that receive this object. For POS with a matched reader, it also writes device identity
 * into the config and starts a background token-refresh thread. ID-card reads start in
 * readCardWithIntent, and results come back through readIDSuccess or handlerError, which post to
 * the Handler and wake readCardSync waiters on mKey. Most SIM helpers power the card on, run one
 * SimCardReader operation, then power it off.
 */
package sunrise.pos;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Handler;

import com.renletro.cardreader.TelpoCardReader;
import com.renletro.card.CardOperations;
import com.renletro.card.NfcIdCardReader;
import com.renletro.card.ReaderCallback;
import com.renletro.card.SimCardReader;
import com.renletro.auth.AuthServerClient;
import com.renletro.auth.DeviceInfo;
import com.renletro.auth.Logger;
import com.renletro.auth.ReaderConfig;
import com.renletro.auth.ReaderSingleton;
import com.renletro.auth.SdkManager;
import com.renletro.auth.ServerAddress;
import com.renletro.auth.ValueUtil;
import com.renletro.cardreader.WhtyCardReader;
import com.renletro.icardreader.model.ICCardInfo;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.nfc.Reader;
import com.renletro.util.HexUtils;
import com.renletro.reader.IDecodeIDServerListener;
import com.renletro.reader.pos.BaifuPosReader;
import com.renletro.reader.pos.ESAPOSReader;
import com.renletro.reader.pos.HuazhirongPosReader;
import com.renletro.reader.pos.IPOSCardReader;
import com.renletro.reader.pos.JBPosNFC;
import com.renletro.reader.pos.YifengPosReader;

import java.util.Map;

import sunrise.api.CommonUtil;
import sunrise.api.ReaderType;

public class POSCardReader  implements CardOperations, ReaderCallback {


    private String TAG = "POSCardReader";
    /**
     * Model strings compared with Build.MODEL in whichPos: most are compared case-insensitively,
     * E5_FNT is matched as a prefix, and TIANYU is compared with Build.MANUFACTURER rather than
     * the model.
     */
    private static final String BASEWINP2000 = "P2000";
    private static final String BASEWINP2000L = "P2000L";
    private static final String PAXA920 = "A920";
    private static final String NEW9220 = "NEW9220";
    private static final String NEW9210 = "NEW9210";
    private static final String YF_F133 = "YF-F133";
    private static final String TPS537 = "TPS537";
    private static final String TPSD2 = "D2";
    private static final String TPSF2 = "F2";
    private static final String TIANYU = "TIANYU";
    private static final String TIANYU_P30 = "P30";
    private static final String E5_FNT = "E5_FNT";

    /**
     * Every result is posted here with what, arg1 and arg2 all set to the code and obj carrying
     * the payload.
     */
    private Handler _handle;
    /**
     * Stays null when whichPos matches no model, and initReader then skips device identity and the
     * refresh thread.
     */
    private IPOSCardReader iposCardReader;
    private Context _context;
    /**
     * Reset to 0 by readCardSync before each read and set by handlerError, so a nonzero value
     * after starting a read means an error has already arrived.
     */
    private int mErrorCode;


    private Map<Integer, String> errorMap;
    /**
     * Set only by readIDSuccess; readCardSync clears it before a read and inspects it afterwards.
     */
    protected IdentityCardZ info;
    private NfcIdCardReader nfcIDCardReader;
    private Reader nfcReader;
    private SimCardReader simCardReader;


    /**
     * Replaces the whole server list with a single host and port.
     */
    public void setTheServer(String a, int b) {
        mManagerInfo.clearListeners();
        mManagerInfo.addListener(new ServerAddress().setHost(a).setPort(b));
    }

    /**
     * Replaces the server list with two addresses, added in the order given.
     */
    public void setTheServer(String a, int b, String c, int d) {
        mManagerInfo.clearListeners();
        mManagerInfo.addListener(new ServerAddress().setHost(a).setPort(b));
        mManagerInfo.addListener(new ServerAddress().setHost(c).setPort(d));
    }

    /**
     * Comes from SdkManager when available, otherwise a fresh config; initReader fills its
     * identity fields and the refresh thread reads them.
     */
    ReaderConfig mManagerInfo;

    /**
     * Monitor that pairs the wait in readCardSync with the notifyAll calls in readIDSuccess and
     * handlerError.
     */
    private Object mKey = new Object();

    private String terminalID = "";

    /**
     * SdkManager.init must run before getInstance().getConfig(); initReader comes last because it
     * uses both _context and mManagerInfo.
     */
    public POSCardReader(Handler handler, Context context) {
        _handle = handler;
        _context = context;
        SdkManager.init(context);
        mManagerInfo = SdkManager.getInstance().getConfig();
        if (mManagerInfo == null) {
            mManagerInfo = new ReaderConfig();
        }
        initReader();//初始化
    }

    private void initErrorMap() {
        errorMap = DeviceInfo.getErrorMap();
    }

    /**
     * Becomes true only once whichPos has created a reader and called its init().
     */
    public boolean isEnable = false;

    private void initReader() {
        nfcReader = new Reader();
        // The error map is loaded before the readers are built, so any early handlerError call can
        // look up its message.
        initErrorMap();// 错误码
// whichPos寻找POS   isEnable=true 寻找IC Pos
        whichPos();
        nfcIDCardReader = new NfcIdCardReader(this);
        simCardReader = new SimCardReader(this);

        // The readers above are built for every reader type; device identity and the refresh
        // thread are set up only for POS with a known reader.
        if (CommonUtil.getInstance().getReaderType() != ReaderType.POS || iposCardReader == null) {
            return;
        }

        // The DeviceInfo ID is preferred for IMEI and session ID, and the model reader's ID is the
        // fallback when it is empty; the PIN always takes the model reader's ID.
        String sessionId = DeviceInfo.getDeviceId(_context);
        String secSessionId = getDeviceId(_context);
        if (!Build.MODEL.startsWith(E5_FNT)) {
            // ESA终端不设置IMEI
            mManagerInfo.setImei(ValueUtil.isEmpty2(sessionId) ? secSessionId : sessionId);
        }
        mManagerInfo.setPin(secSessionId);
        mManagerInfo.setSessionId(ValueUtil.isEmpty2(sessionId) ? secSessionId : sessionId);
        // The signature is a digest of a fixed prefix joined with the model reader's device ID.
        terminalID = DeviceInfo.digest("<terminal-id-salt>" + secSessionId);
        mManagerInfo.setSignature(terminalID);

        // initThread is static, so a later instance starts no second thread; the running one keeps
        // refreshing with the config of the instance that created it.
        if (initThread == null) {
            initThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The null check matters because catching InterruptedException during wait
                    // clears the interrupt flag; stopInitThread nulls the field first, so the loop
                    // still ends.
                    while (initThread != null && !Thread.currentThread().isInterrupted()) {
                        // isReadingID is set by readCardWithIntent and cleared by readIDSuccess or
                        // handlerError, so no token fetch starts while an ID read is running.
                        if (!isReadingID) {
                            // 空闲才刷新
                            mManagerInfo.setRetryCount(0);

                            mManagerInfo.setSn(Build.MODEL);
                            // The fetch is forced on each pass; a nonzero result is only logged,
                            // and the next attempt waits for the following wake-up.
                            AuthServerClient.INSTANCE.forceRefresh = true;
                            int r = AuthServerClient.INSTANCE.fetchToken(mManagerInfo);
                            if (r != 0) {
                                Logger.warn(TAG, "authRes err: " + r);
                            }
                        }
                        synchronized (INIT_THREAD_LOCK) {
                            try {
                                // 23 * 60 * 60 * 1000 = 82,800,000 ms, so a refresh runs about
                                // every 23 hours unless stopInitThread wakes the thread sooner.
                                INIT_THREAD_LOCK.wait(23 * 60 * 60 * 1000);
                            } catch (InterruptedException e) {
                                // ignore
                            }
                        }
                    }
                }
            });
            initThread.start();
        }
    }


    private static final Object INIT_THREAD_LOCK = new Object();
    private static Thread initThread;

    /**
     * Sends three APDUs in order, the last built from a fixed prefix plus path (path "20" gives
     * "A0B0000020"); an empty response stops the loop with "", otherwise only the final response
     * is kept, with "900000" stripped.
     */
    private String readIDDN(String path) {
        String idDN = "";
        String cmdGetIMSI1 = "A0A40000023F00";
        String cmdGetIMSI2 = "A0A40000026002";
        String cmdGetIMSI3 = "A0B00000" + path;
        String[] instructions1 = {cmdGetIMSI1, cmdGetIMSI2, cmdGetIMSI3};
        for (String instructions : instructions1) {
            byte[] r = iposCardReader.transceive(HexUtils.hexToBytes(instructions));
            idDN = HexUtils.toHexString(r, 0, 0, r.length);
            if (idDN == null || idDN.equals("")) {
                idDN = "";
                break;
            }
        }
        return idDN.replace("900000", "");
    }

    /**
     * Static, so it stops the thread shared by all instances; the field is cleared before
     * interrupt and notify so the loop condition fails once the thread wakes.
     */
    public static void stopInitThread() {
        if (initThread != null) {
            Thread t = initThread;
            initThread = null;
            t.interrupt();
            synchronized (INIT_THREAD_LOCK) {
                INIT_THREAD_LOCK.notify();
            }
        }
    }

    /**
     * Branches are tried in order and the first match wins, so a model meeting two conditions gets
     * the earlier branch's reader.
     */
    private void whichPos() {

        String model = Build.MODEL;
        if (model.equalsIgnoreCase(BASEWINP2000) || model.equalsIgnoreCase(BASEWINP2000L)) {
            iposCardReader = new JBPosNFC();
        } else if (BaifuPosReader.isBaifuPos()) {
            iposCardReader = new BaifuPosReader();
        } else if (model.equalsIgnoreCase(YF_F133)) {
            iposCardReader = new YifengPosReader(_context);
        } else if (model.equalsIgnoreCase(NEW9220) || model.equalsIgnoreCase(NEW9210)) {
            iposCardReader = new HuazhirongPosReader(_context);
        } else if (model.startsWith(E5_FNT)) {
            iposCardReader = new ESAPOSReader();
        } else if (model.equalsIgnoreCase(TPS537) || model.equalsIgnoreCase(TPSD2) || model.equalsIgnoreCase(TPSF2)) {
            iposCardReader = new TelpoCardReader(_context);
        } else if (Build.MANUFACTURER.equalsIgnoreCase(TIANYU) && model.equalsIgnoreCase(TIANYU_P30)) {
            iposCardReader = new WhtyCardReader(_context.getApplicationContext());
        } else {
            isEnable = false;
            iposCardReader = null;
        }

        // init() is called once here, right after construction, before any other call reaches the
        // reader.
        if (iposCardReader != null) {
            iposCardReader.init();
            isEnable = true;
        }
    }

    public void closeReader() {
        iposCardReader.stopFindIDCard();
    }

    /**
     * 开始寻找身份证
     */
    public boolean openReader(NfcAdapter.ReaderCallback callback) {
        return iposCardReader.findIDCard(callback);
    }


    @Override
    public void handlerMessage(int code, Object msg) {
        if (code == 10001) {
            //过滤重复的进度信息
            Integer it = (Integer) msg;
            if (it <= progressTemp) return;
            progressTemp = it;
        }
        _handle.obtainMessage(code, code, code, msg).sendToTarget();
    }

    private int progressTemp = -1;

    @Override
    public void handlerError(int code) {
        try {
            isReadingID = false;
            mErrorCode = code;
            String result = errorMap.get(code);

            if (result == null) {
                result = errorMap.get(code);
            }
            // For code 6 the device ID is appended to the message text.
            if (code == 6) {//未授权错误
                result += " 请授权此设备ID:" + DeviceInfo.getDeviceId(_context);
            }
            _handle.obtainMessage(code, code,code, result).sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
        synchronized (mKey) {
            mKey.notifyAll();
        }

    }

    private static boolean isReadingID;

    @Override
    public void readIDSuccess(IdentityCardZ result) {
        isReadingID = false;
        String dn = readIDDN("20");
        result.dn = dn;
        info = result;
        // The JSON flag decides whether the posted obj is the reader's message string or the
        // IdentityCardZ itself.
        if (CommonUtil.getInstance().isReturnJSON()) {
            //json
            _handle.obtainMessage(0, 0,0, getMsgIDInfo()).sendToTarget();
        } else {
            _handle.obtainMessage(0, 0,0, info).sendToTarget();
        }
        synchronized (mKey) {
            mKey.notifyAll();
        }
    }

    @Override
    public boolean cardPowerOn() {
        return iposCardReader.icCardPowerOn();
    }

    /**
     * mKey is held while the read starts, and the callbacks need mKey to notify, so a callback on
     * another thread cannot signal before the wait begins. The wait is skipped when a result or
     * error has already come back, and is capped at 30 s. With an avatar present, info is returned
     * as is. With no info (timeout or error), a new object carries mErrorCode, which stays 0 after
     * a plain timeout. With info but no avatar, resCode is -8 unless an error code was recorded.
     */
    public IdentityCardZ readCardSync() {
        //同步读身份证
        synchronized (mKey) {
            info = null;
            mErrorCode = 0;
            readCardWithIntent();
            try {
                // An error reported at once, on this thread, needs no wait.
                if (info == null && mErrorCode == 0) mKey.wait(30000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (info != null && info.avatar != null) {
            return info;
        } else {
            if (info == null) {
                info = new IdentityCardZ();
            } else {
                if (mErrorCode == 0) {
                    mErrorCode = -8;
                }
            }
            info.resCode = mErrorCode;
            return info;
        }
    }

    public void readIDCardByJson() {
        //返回json
        CommonUtil.getInstance().setReturnJSON(true);
        readCardWithIntent();
    }

    /**
     * Disabling opens the singleton with a null host and port 0.
     */
    public void enableAutoServer(boolean enable) {
        if (!enable) {
            ReaderSingleton.getInstance().open(null, 0);
        } else {
            ReaderSingleton.getInstance().open("decode.server.example", 6100);
        }
    }

    public void isAutoDServer(boolean b) {
        mManagerInfo.setAutoReconnect(false);
    }

    /**
     * On non-POS types the error is reported at once on the calling thread, which is why
     * readCardSync checks mErrorCode before waiting.
     */
    public void readCardWithIntent() {
        if (CommonUtil.getInstance().getReaderType() != ReaderType.POS) {
            handlerError(-100);
            return;
        }

        isReadingID = true;
        CommonUtil.getInstance().setFileLog(false);

        progressTemp = -1;
        nfcIDCardReader.startReading();
    }


    public void setAppSecretKey(String key) {
        // The API URL, locale and key are joined in this order before hashing; changing the
        // order changes the stored session key.
        String pubKey = mManagerInfo.getApiUrl() + mManagerInfo.getLocale() + key;
        pubKey = DeviceInfo.digest(pubKey);
        // The digest, not the raw key, is stored as the session key.
        mManagerInfo.setSessionKey(pubKey);
    }

    public String getAPIVersion() {
        return mManagerInfo.getApiVersion();
    }

    public String getMsgIDInfo() {
        return nfcIDCardReader.getMessage();
    }

    public String getSoftVersion() {
        return mManagerInfo.getSdkVersion();
    }

    @Override
    public void cardPowerOff() {
        iposCardReader.icCardPowerOff();
    }

    @Override
    public ReaderConfig getManagerInfo() {
        return mManagerInfo;
    }

    @Override
    public Context getmContext() {
        return _context;
    }

    public void setDecodeServerListener(IDecodeIDServerListener listener) {
        nfcIDCardReader.setListener(listener);
    }

    /**
     * Spaces are removed before hex decoding, so "00 A4 04 00" is sent as "00A40400"; a null
     * response gives "" and a warning log.
     */
    public String transmitAPDUtoString(String hex) {
        Logger.debug("transmitAPDU", "apdu:" + hex);
        byte[] res = transmitCard(HexUtils.hexToBytes(hex.replaceAll(" ", "")));
        if (res != null) {
            Logger.debug("transmitAPDU", "result:" + HexUtils.toHexString(res, 0, 0, res.length));
            return HexUtils.toHexString(res, 0, 0, res.length);
        } else {
            Logger.warn("transmitAPDU", "result:null");
            return "";
        }
    }

    @Override
    public byte[] transmitCard(byte[] hex) {
        return iposCardReader.icCardTransmitApdu(hex);
    }

    /**
     * Runs the ID-card step through nfcReader with the model reader as transport; any exception is
     * printed and turned into null.
     */
    @Override
    public byte[] authId(byte[] cartlist) {
        byte[] res = null;
        try {
            res = nfcReader.authId(iposCardReader, cartlist);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (res == null)
            return null;
        else
            return res;
    }

    @Override
    public byte[] openId() {
        byte[] res = null;
        try {
            res = nfcReader.openId(iposCardReader);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (res == null) {
            return null;
        } else {
            return res;
        }
    }

    @Override
    public byte[] readInfo(byte[] str) {
        byte[] result = null;
        try {
            result = nfcReader.readInfo(iposCardReader, str);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (result == null)
            return null;
        else
            return result;
    }


    //检查手机key有没关卡数据
    public String readMobileCardInfo() {
        if (!cardPowerOn()) return "-2";
        SimCardReader r = new SimCardReader(this);
        String result = r.readMobileCardInfo();
        cardPowerOff();
        return result;
    }

    //读取所有手机卡相关信息
    public String readMobileCardAllInfo() {
        if (!cardPowerOn()) return "-2";
        SimCardReader r = new SimCardReader(this);
        String sb = r.readMobileCardAllInfo();
        // While the result is "-1", two alternative read methods are tried in turn; the card is
        // powered off once after the last attempt.
        if (sb.equals("-1")) sb = r.readMobileCardAllInfoXinjiang();
        if (sb.equals("-1")) sb = r.readMobileCardAllInfoLiaoning();
        cardPowerOff();
        return sb;
    }

    //卡SN
    public String readMobileICCardSN() {
        if (!cardPowerOn()) return "-2";
        SimCardReader r = new SimCardReader(this);
        String result = r.readMobileCardSn();
        cardPowerOff();
        return result;
    }

    //读移动卡
    public String readCardMSGNumber() {
        try {
            if (!cardPowerOn()) return "-2";
            SimCardReader r = new SimCardReader(this);
            String result = r.readCardMsgNumber();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        } finally {
            cardPowerOff();
        }
    }

    public String readCardIMSI() {
        try {
            if (!cardPowerOn()) return "-2";
            SimCardReader r = new SimCardReader(this);
            String result = r.readCardImsi();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        } finally {
            cardPowerOff();
        }
    }

    //读取银行卡号
    public String readBankCardNum() {
        // Power-on failure returns the ICCardInfo failure constant instead of "-2".
        if (!cardPowerOn()) return ICCardInfo.RES_CARD_FAILED;
        SimCardReader r = new SimCardReader(this);
        String result = r.readBankCardNum();
        cardPowerOff();
        return result;
    }

    /**
     * ICCID bytes use the platform default charset and are copied into the caller's array, which
     * must be long enough or the arraycopy throws and -1 is returned. The result is 1 for CARDTYPE
     * "1", 0 for "0", and -1 otherwise.
     */
    public int readSimICCID(byte[] iccid) {
        try {
            ICCardInfo ic = readCardInfo();
            if (ic.retCode.equals("0")) {
                if (ic.CARDTYPE.equals("1")) {
                    System.arraycopy(ic.ICCID.getBytes(), 0, iccid, 0, ic.ICCID.getBytes().length);
                    return 1;
                } else if (ic.CARDTYPE.equals("0")) {
                    System.arraycopy(ic.ICCID.getBytes(), 0, iccid, 0, ic.ICCID.getBytes().length);
                    return 0;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "readSimICCID err", e);
        }
        return -1;
    }

    /**
     * CARDTYPE is "1" when the IMSI query returns "-1" and "0" otherwise; an ICCID query of "-1"
     * gives the failure code and an empty ICCID. The finally block powers off even after a failed
     * power-on.
     */
    public ICCardInfo readCardInfo() {
        ICCardInfo info = new ICCardInfo();
        try {
            if (!cardPowerOn()) {
                info.retCode = "-2";
                return info;
            }
            String imsi = simCardReader.queryImsi();
            String iccid = simCardReader.queryUsimNumber();
            info.CARDTYPE = "-1".equalsIgnoreCase(imsi) ? "1" : "0";
            if ("-1".equalsIgnoreCase(iccid)) {
                info.retCode = ICCardInfo.RES_CARD_FAILED;
                info.ICCID = "";
            } else {
                info.retCode = ICCardInfo.RES_CARD_SUCCESS;
                info.ICCID = iccid;
            }
            return info;
        } catch (Exception e) {
            Logger.error(TAG, "readCardInfo err", e);
        } finally {
            this.cardPowerOff();
        }
        info.retCode = ICCardInfo.RES_CARD_FAILED;
        return info;
    }


    public String writeMobileCard(String value) {
        if (!cardPowerOn()) return "-2";
        SimCardReader r = new SimCardReader(this);
        String result = r.writeMobileCard(value);
        cardPowerOff();
        return result;
    }

    //四川写线下卡
    public String writeMobileCardSicuan(String value) {
        if (!cardPowerOn()) return "-2";
        SimCardReader r = new SimCardReader(this);
        String result = r.writeMobileCard(value);
        cardPowerOff();
        return result;
    }

    /**
     * "0" passes through unchanged; any other result is split on "||" and its second field
     * returned, so "3||x||1" gives "x". A result without "||" throws on the index and returns
     * "-3".
     */
    public String writeScaleCard(String imsi, String msg, String smsOid, String checkCode) {
        try {
            String result = "";//3||写卡失败||默认:1
            if (!cardPowerOn()) return "-2";
            result = simCardReader.insertCard(imsi, msg, smsOid, checkCode);

            Logger.info(TAG, "" + result);
            if ("0".equals(result)) {
                return "0";
            }
            String code = result.split("\\|\\|")[1];
            return code;
        } catch (Exception e) {
            e.printStackTrace();
            return "-3";
        } finally {
            cardPowerOff();
        }


    }

    /**
     * The message number is written only when the IMSI write returns 1; writeMSGNumber powers the
     * card on and off itself.
     */
    public boolean writeSimCard(String imsi, String msg) {
        String log = "写入IMSI:" + imsi + ",smsNo:" + msg;
        Logger.verbose(log);
        int r = writeIMSItoUnicom(imsi);
        if (r == 1) {
            if (writeMSGNumber(msg, (byte) 0) == 1)
                return true;
            else
                return false;
        } else {
            cardPowerOff();
            return false;
        }
    }

    /**
     * No power-off happens here, so the card stays on for the following writeMSGNumber call, or
     * writeSimCard powers it off on failure.
     */
    private int writeIMSItoUnicom(String imsi) {
        try {
            if (!cardPowerOn()) return Integer.parseInt("-2");
            return simCardReader.writeImsiSimple(imsi);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }


    //移动卡
    public int writeMSGNumber(String msgnumber, byte ssf) {
        try {
            if (!cardPowerOn()) return Integer.parseInt("-2");
            return simCardReader.writeMsgNumberDefault(msgnumber, ssf);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            cardPowerOff();
        }
    }

    /**
     * The ID comes from the model reader, so it depends on whichPos having matched one.
     */
    public String getDeviceId(Context ctx) {
        return iposCardReader.getDeviceId(ctx);
    }

    /**
     * The value is whatever nfcReader last recorded.
     */
    public int getFailCode() {
        return nfcReader.getFailCode();
    }

}
