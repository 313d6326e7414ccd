/*
 * Holds the process-wide reader SDK settings as a singleton whose instance fields track reply
 * format, progress notice and the selected reader type, while most setters write through to a
 * shared static ReaderConfig. getInstance must run before any instance method, because it assigns
 * that static config, taking it from SdkManager or creating a fresh one. Switching reader type
 * through initReaderType calls clear, which stops the init thread of the previously selected
 * reader before the new type is stored.
 */
package sunrise.api;

import android.content.Context;

import com.renletro.auth.DeviceInfo;
import com.renletro.auth.DriverConfig;
import com.renletro.auth.Logger;
import com.renletro.auth.ReaderConfig;
import com.renletro.auth.SdkManager;
import com.renletro.auth.ServerAddress;
import com.renletro.auth.TimeoutConfig;
import com.garsavan.idhelper.ReaderLogcatListener;

import org.json.JSONObject;

import sunrise.bluetooth.SRBluetoothCardReader;
import sunrise.nfc.SRnfcCardReader;
import sunrise.otg.SRotgCardReader;
import sunrise.pos.POSCardReader;
import sunrise.serialport.SRSerialPortCardReader;

/**
 * CommonUtil配置文件
 */
public class CommonUtil {

    private static final String TAG = "CommonUtil";
    private static CommonUtil commonUtil;
    /**
     * Static and reassigned on every getInstance call, so setters write to whatever config
     * SdkManager returned most recently.
     */
    private static ReaderConfig mManagerInfo;
    /**
     * The int product 23 * 60 * 60 * 1000 is 82,800,000, or 23 hours in milliseconds, and it fits
     * in an int before widening to long.
     */
    public static final long INIT_THREAD_WAIT_TIME = 23 * 60 * 60 * 1000;

    private boolean isReturnJSON = false;
    private boolean isProgressNoticeOpened = false;
    private ReaderType readerType = ReaderType.OTG;
    private boolean isSetReaderType = false;

    /**
     * 设置服务地址
     *
     * @param sDomainName 服务器域名
     * @param nport       服务器端口
     */
    public void setTheServer(String sDomainName, int nport) {
        // Clearing first means repeated calls replace the server list rather than adding to it.
        mManagerInfo.clearListeners();
        ServerAddress addr = new ServerAddress().setHost(sDomainName).setPort(nport);
        mManagerInfo.addListener(addr);
    }

    /**
     * 设置主备两个服务器地址
     *
     * @param sDomainName  主服务器域名
     * @param nport        主服务器端口
     * @param bDomainName  备用服务器域名
     * @param bDomainPort  备用服务器端口号
     */
    public void setTheServer(String sDomainName, int nport, String bDomainName, int bDomainPort) {
        mManagerInfo.clearListeners();
        ServerAddress addr = new ServerAddress().setHost(sDomainName).setPort(nport);
        // The primary server is passed to addListener first and the backup second, each through the
        // same call.
        mManagerInfo.addListener(addr);
        addr = new ServerAddress().setHost(bDomainName).setPort(bDomainPort);
        mManagerInfo.addListener(addr);
    }

    /**
     * 停止当前阅读器类型的初始化线程并重置状态
     */
    public static void clear() {
        // Each branch calls getInstance again, which also refreshes mManagerInfo. A type outside
        // these five stops no thread but still resets the channel and status below.
        if (CommonUtil.getInstance().getReaderType() == ReaderType.OTG) {
            SRotgCardReader.stopInitThread();
        } else if (CommonUtil.getInstance().getReaderType() == ReaderType.NFC) {
            SRnfcCardReader.stopInitThread();
        } else if (CommonUtil.getInstance().getReaderType() == ReaderType.POS) {
            POSCardReader.stopInitThread();
        } else if (CommonUtil.getInstance().getReaderType() == ReaderType.SERIAL_PORT) {
            SRSerialPortCardReader.stopInitThread();
        } else if (CommonUtil.getInstance().getReaderType() == ReaderType.BLUETOOTH) {
            SRBluetoothCardReader.stopInitThread();
        }
        // The reset runs after the thread stop, whichever branch was taken.
        mManagerInfo.setChannel(null);
        mManagerInfo.setStatus(-99);
    }

    public static CommonUtil getInstance() {
        if (commonUtil == null) {
            commonUtil = new CommonUtil();
        }
        // Every call re-reads the SDK config and sets authorise back to true, so an earlier
        // setAuthorise(false) lasts only until the next getInstance call.
        mManagerInfo = SdkManager.getInstance().getConfig();
        if (mManagerInfo == null) {
            // A fresh config is created when SdkManager has none, so the setters never see a null
            // config after this point.
            mManagerInfo = new ReaderConfig();
        }
        mManagerInfo.setAuthorise(true);
        mManagerInfo.setAlias("tyrz-default");
        return commonUtil;
    }

    /**
     * 允许使用本地AT指令
     */
    public void allowedUseLocalAT(boolean allow) {
        mManagerInfo.setLocalAtAllowed(allow);
    }

    /***
     * 配置SDK内部日志监听
     */
    public void configLogListener(ReaderLogcatListener readerLogcatListener) {
        // Logger.listener is a static field, so the listener applies to all SDK logging, not just
        // this instance.
        Logger.listener = readerLogcatListener;
    }

    /**
     * 获取Android设备唯一标识
     */
    public String getAndroidID(Context context) {
        // Uses the same DeviceInfo call as getTerminalID, so both methods return the same value.
        return DeviceInfo.getDeviceId(context);
    }

    /**
     * 是否开启进度条提示
     */
    public boolean getProgressNotice() {
        return isProgressNoticeOpened;
    }

    /*
     * 获取阅读器类型
     */
    public ReaderType getReaderType() {
        return readerType;
    }

    /**
     * 获取版本号
     */
    public String getSDKVersion() {
        return mManagerInfo.getSdkVersion();
    }

    /**
     * 获取终端标识
     */
    public String getTerminalID(Context context) {
        return DeviceInfo.getDeviceId(context);
    }

    /**
     * 初始化对应的设备阅读器
     */
    public void initReaderType(ReaderType readerType) {
        // The first call only records that a type has been chosen. A later call, say from OTG to
        // NFC, runs clear while readerType is still OTG, so the OTG init thread is stopped before
        // NFC is stored.
        if (!isSetReaderType) {
            isSetReaderType = true;
        } else {
            CommonUtil.clear();
        }
        // Status is set to -99 on both paths, matching the value clear sets.
        mManagerInfo.setStatus(-99);
        this.readerType = readerType;
        Logger.debug("readerType:" + this.readerType.toString());
    }

    /**
     * 设置智能服务器
     *
     * @param isAuto 是否自动调用智能服务器
     */
    public void isAutoDServer(boolean isAuto) {
        mManagerInfo.setAutoDServer(isAuto);
    }

    /**
     * 是否返回加密图像
     *
     * @param isEncry 是否返回加密图像
     */
    public void isResponseEncryPhoto(boolean isEncry) {
        mManagerInfo.setWltPhoto(isEncry);
    }

    public boolean isReturnJSON() {
        return isReturnJSON;
    }
    /*
     ***************************
     * 设置一些参数 *
     ***************************
     */

    /**
     * 设置APPKEY
     */
    public void setAppKey(String key) {
        mManagerInfo.setLabel(key);
    }

    /*
     * 设置APPSECRET
     */
    public void setAppSecret(String secret) {
        mManagerInfo.setSecret(secret);
    }

    /**
     * 设置认证服务器超时时间，小于500ms时忽略
     */
    public void setAuthServerTimeout(int timeout) {
        // The bound is inclusive at 500: 499 is dropped silently and 500 is accepted.
        if (timeout < 500) {
            return;
        }
        TimeoutConfig.authTimeout = timeout;
        // The retry timeout is given the same value as the first attempt.
        TimeoutConfig.authRetryTimeout = timeout;
    }

    /*
     * 是否需要授权
     *
     * @param isAuthor
     */
    public void setAuthorise(boolean isAuthor) {
        mManagerInfo.setAuthorise(isAuthor);
    }

    /**
     * 设置本地业务流水
     */
    public void setBusiSerial(String serial) {
        mManagerInfo.setSn(serial);
    }

    /**
     * 设置业务字段
     */
    public void setBusinessData(JSONObject businessData) {
        mManagerInfo.setRequestJson(businessData);
    }

    /**
     * 设置解码服务器超时时间，小于500ms时忽略
     */
    public void setDecodeServerTimeout(int timeout) {
        // This uses the same 500 ms floor as setAuthServerTimeout, but it sets the decode timeouts
        // instead.
        if (timeout < 500) {
            return;
        }
        TimeoutConfig.decodeTimeout = timeout;
        TimeoutConfig.decodeRetryTimeout = timeout;
    }

    /***
     * 把SDK日志缓存为日志文件
     */
    public void setFileLog(boolean status) {
        // One flag drives both file logging and DriverConfig debug mode, so they cannot be toggled
        // separately here.
        Logger.setFileEnabled(status);
        DriverConfig.setDebug(status);
    }

    /**
     * 是否开启证照图片解密
     *
     * @param isdecry 是否开启解密算法
     */
    public void setIsDecryptPhoto(boolean isdecry) {
        mManagerInfo.setDecryptPhoto(isdecry);
    }

    /***
     * 打开SDK日志
     */
    public void setNormalLog(boolean status) {
        Logger.setVerbose(status);
    }

    /**
     * 设置设备密钥
     *
     * @param password 设备密钥
     */
    public void setPassword(String password) {
        mManagerInfo.setPassword(password);
        // Only the method name is logged, never the password value.
        Logger.log(TAG, "setPassword");
    }

    /**
     * 是否开启进度条提示，默认为不开启
     */
    public void setProgressNotice(boolean isProgressNoticeOpened) {
        this.isProgressNoticeOpened = isProgressNoticeOpened;
    }

    /**
     * 返回的数据类型是否为JSON格式数据，默认为false
     */
    public void setReturnJSON(boolean isReturnJSON) {
        this.isReturnJSON = isReturnJSON;
    }
}
