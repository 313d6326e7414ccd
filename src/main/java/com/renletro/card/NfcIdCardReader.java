/*
 * Reads a second-generation ID card over a contactless link by relaying packets between the card,
 * reached through ReaderCallback, and a remote SAM server. startReading runs one task on a
 * single-thread executor: it opens the card, fetches an auth token, then walks the configured
 * server list from a saved index, calling readIdFromServer. That method forwards server commands
 * A4 and A5 to the card until a final packet arrives, which goes to decodeIdCard. Progress goes
 * out through callback.handlerMessage and failures through handlerError with errorCode, and the
 * static reading flag keeps a second run from starting while one is active.
 */
package com.renletro.card;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.renletro.packet.ApduPacket;
import com.renletro.auth.AuthServerClient;
import com.renletro.auth.DeviceInfo;
import com.renletro.auth.Logger;
import com.renletro.auth.ReaderConfig;
import com.renletro.auth.ReaderEngine;
import com.renletro.auth.ReaderStateListener;
import com.renletro.auth.SamClient;
import com.renletro.auth.SdkManager;
import com.renletro.auth.ServerAddress;
import com.renletro.auth.ValueUtil;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.util.HexUtils;
import com.renletro.codec.IdCardDecodeListener;
import com.renletro.codec.IdCardDecoder;
import com.renletro.codec.IdCardParser;
import com.renletro.idcard.SamSettings;
import com.renletro.readerlog.LogSwitch;
import com.renletro.reader.IDecodeIDServerListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 非接方式读取二代证的类
 */
public class NfcIdCardReader implements ReaderStateListener {
    public String tag = "NfcIDCardReader";
    /**
     * Holds the outcome of the latest step; the task and readIdFromServer overwrite it, 0 means
     * success, and the task's finally block reports it.
     */
    public int errorCode = -7;

    /**
     * Static, so it is shared by every instance: while one run is active, startReading on any
     * reader only sends the progress message and returns.
     */
    public static boolean reading = false;
    /**
     * Notified when a reading task ends, so a thread waiting on it wakes after the result or error
     * callback has been sent.
     */
    public Object lock = new Object();
    /**
     * Built on the first startReading call and reused for later runs.
     */
    public Runnable readerTask;
    public ReaderConfig managerInfo;
    public List<ServerAddress> serverList = new ArrayList<ServerAddress>();
    public ReaderCallback callback;
    /**
     * Card answer from readOpenId; readIdFromServer sends its bytes as the first packet to each
     * server, so it must be set before that call.
     */
    public ApduPacket response;
    /**
     * Highest progress stage reached in the current run; see stateChanged.
     */
    public int state;
    /**
     * Attempts against one server before that server counts as failed.
     */
    public int retryCount = 3;
    public IDecodeIDServerListener listener;
    public Context appContext;
    public byte[] keyBytes;
    /**
     * Last decoded result, either the card as JSON or the decoder's log; returned by getMessage.
     */
    public String message = "";
    /**
     * Compared with the time since the task began; a success slower than this saves the next
     * server as the start index.
     */
    public final long readThresholdMillis = 3000;
    /**
     * Card reply to the A5 command, kept so later servers in the same run reuse it and the card is
     * not read again; cleared by startReading.
     */
    public byte[] cachedReadInfo;
    public SdkManager serverPool;
    public SamSettings samSettings = new SamSettings();
    public int statusCode;

    // 退出读取Flag
    public boolean stopped;
    // 关闭Reader Flag
    public boolean closed = false;

    /**
     * Time limit for the server loop, counted from after the token request; once it is exceeded,
     * the preset servers are skipped too.
     */
    public int timeoutSeconds = 14;
    /**
     * Single thread, so runs queued here never overlap.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();

    public final Object syncLock = new Object();

    public String getMessage() {
        return message;
    }

    /**
     * Takes the config and context from the callback; when the config is present it is filled with
     * app and device details before SdkManager is configured with it, otherwise keyBytes and
     * serverPool stay null.
     */
    public NfcIdCardReader(ReaderCallback callback) {
        super();
        this.callback = callback;
        this.managerInfo = callback.getManagerInfo();
        this.appContext = callback.getmContext();
        if (null != managerInfo) {
            keyBytes = HexUtils.hexToBytes(managerInfo.getSessionKey());
            managerInfo.setPackageName(getAppPackageName());
            managerInfo.setDeviceId(DeviceInfo.getDeviceId(appContext));
            managerInfo.setAppVersion(DeviceInfo.INSTANCE.getAppVersion(appContext));
            managerInfo.setAppName(DeviceInfo.INSTANCE.getAppName(appContext));
            managerInfo.setPhoneModel(DeviceInfo.getPhoneModel());
            managerInfo.setNetworkType(DeviceInfo.INSTANCE.getNetworkType(appContext));
            serverPool = SdkManager.getInstance().configure(managerInfo);
            // 日志配置
            LogSwitch.INSTANCSE.init(appContext, this.managerInfo);
        }
    }

    /**
     * Asks the card through the callback to open and parses its answer into a packet; a null
     * answer or one shorter than 6 bytes gives null.
     */
    public final ApduPacket readOpenId() throws IOException {
        Logger.info(tag, "openid");

        byte[] openId = callback.openId();

        if (openId == null || openId.length < 6) {
            return null;
        }

        // The length rounds the bytes after a 6-byte header, less one, down to a multiple of 16;
        // e.g. a 40-byte answer gives (40-7)/16*16 = 32.
        int zLen = (openId.length - 6 - 1) / 16 * 16;
        byte[] cmd = new byte[zLen];
        System.arraycopy(openId, 6, cmd, 0, cmd.length);
        System.arraycopy(cmd, 0, openId, 6, cmd.length);

        ApduPacket result = new ApduPacket();
        result.parse(openId);

        Logger.info(tag, "openid end");
        return result;
    }

    /**
     * 启动读取流程
     */
    public void startReading() {
        // Starts a run unless one is active; the task reuses the fields above, so a second reader
        // instance shares only the reading flag.
        Logger.info(tag, "调用非接方式读身份证");
        // Progress 0 is sent under message code 10001 even when a run is already active.
        this.callback.handlerMessage(10001, 0);
        // Clearing the cached A5 reply here makes each run read the card's data afresh.
        cachedReadInfo = null;
        if (!reading) {
            reading = true;
            if (readerTask == null) {
                readerTask = new Runnable() {
                    @Override
                    public void run() {
                        ReaderEngine.getInstance().prepare();
                        // timeStart covers the whole run, including the card open and the token
                        // request, and feeds the readThresholdMillis check.
                        long timeStart = System.currentTimeMillis();
                        try {
                            // Resetting state lets stateChanged's keep-the-maximum rule start over
                            // for this run.
                            state = 0;
                            stateChanged(10);
                            int retry_count = 0;
                            boolean isSuccess = false;
                            // Card-open retries continue this loop; every other path ends with
                            // break, so the server phase runs at most once.
                            while (true) {
                                if (retry_count < 3) {
                                    response = readOpenId();

                                    // 更新进度至0x0A
                                    callback.handlerMessage(10001, 10);

                                    // An open answer fails when it is missing, has nonzero status,
                                    // or carries data of length 0 or 2.
                                    if (response == null
                                            || response.getStatus() != 0
                                            || null == response.getData()
                                            || response.getData().length == 0
                                            || response.getData().length == 2
                                    ) {
                                        // -10104 marks no answer at all, -10106 an answer that
                                        // came back but is unusable.
                                        if (null == response || response.toBytes().length == 0){
                                            Logger.debug(tag, "OPENID REUTN NULL");
                                            errorCode = -10104;
                                            Logger.debug(tag, "打开身份证: 失败" + "null");
                                        }else {
                                            errorCode = -10106;
                                            Logger.debug(tag, HexUtils.toHexString(response.toBytes(),0,0, response.toBytes().length));
                                        }

                                        // Three failed opens in a row end the run with
                                        // handlerError; fewer loop back and try again.
                                        retry_count = retry_count + 1;
                                        if (retry_count == 3) {
                                            Logger.debug(tag, "打开身份证: 失败");
                                            callback.handlerError(errorCode);
                                            break;
                                        } else {
                                            continue;
                                        }
                                    }
                                }
                                // A nonzero result from the token request becomes the error code
                                // and ends the run.
                                int ccc = AuthServerClient.INSTANCE.fetchToken(managerInfo);
                                if (ccc != 0) {
                                    Logger.info(tag, "reqAuth : " + ccc);
                                    errorCode = ccc;
                                    callback.handlerError(errorCode);
                                    break;
                                }
                                // 服务器列表
                                List<ServerAddress> servers = managerInfo.getListeners();

                                // Saved index of the server that last worked, or of the one after
                                // it when that read was slow.
                                int startSer = serverPool.getServerIndex(appContext);
                                // startSerN is the index just before the start, so the rotation
                                // stops after a full wrap; with 4 servers a saved index of 2 gives
                                // 1, and an index of 0 gives 3.
                                int startSerN = 0;

                                // 第一次读取时采用策略，循环列表
                                if (startSer > 0) {
                                    startSerN = startSer - 1;
                                } else {
                                    startSerN = servers.size() - 1;
                                }


                                // 读取是否成功标志; false:未成功,true:成功
                                boolean readSuccess = false;
                                // 因超时结束时不再尝试预设地址
                                boolean timedOut = false;
                                // failedCount marks that the current server used up its attempts;
                                // readTryCount counts the servers tried.
                                int failedCount = 0;
                                int readTryCount = 0;
                                ServerAddress sctg = new ServerAddress();
                                long startTime = System.currentTimeMillis();
                                try {
                                    // An empty list ends the run with -10010 before any server is
                                    // tried.
                                    if (servers.size() == 0) {
                                        errorCode = -10010;
                                        callback.handlerError(errorCode);
                                        break;
                                    }
                                    // stopped is reset per run; once it is set, both the server
                                    // loop and the per-server attempts end.
                                    stopped = false;
                                    while (true) {
                                        if (!stopped) {
                                            long tryDuration = System.currentTimeMillis() - startTime;
                                            // timeoutSeconds is in seconds, so 14 gives a limit of
                                            // 14000 ms.
                                            if (tryDuration > timeoutSeconds * 1000) {
                                                timedOut = true;
                                                break;
                                            } else {
                                                // The first server is picked with a modulo, so a
                                                // saved index past the list, e.g. 5 with 4 servers,
                                                // wraps to 1.
                                                if (readTryCount == 0) {
                                                    sctg = servers.get(startSer % servers.size());
                                                } else {
                                                    // After a failed server the index moves on, wrapping
                                                    // to 0 past the end; finding it equal to startSerN
                                                    // means the rotation has come full circle.
                                                    if (failedCount >= 1) {
                                                        if (startSer == startSerN)
                                                            break;

                                                        startSer += 1;
                                                        if (startSer >= servers.size())
                                                            startSer = 0;
                                                        Logger.verbose(tag
                                                                , "服务器 [" + sctg.getHost() + "] 已经失败，切换到下一个服务器");

                                                        startSer = startSer % servers.size();
                                                        sctg = servers.get(startSer);

                                                        failedCount = 0;
                                                    }
                                                }
                                                Logger.debug("当前使用的服务地址 [" + sctg.getHost() + ":" + sctg.getPort() + "]");

                                                readTryCount += 1;
                                                Logger.debug("正在读取:" + readTryCount + "次");
                                                // Each attempt makes a new SAM connection through
                                                // readIdFromServer; the listener gets host, port and
                                                // the 1-based attempt number.
                                                for (int ii = 0; ii < retryCount; ii++) {
                                                    if (stopped){
                                                        break;
                                                    }
                                                    if (listener != null)
                                                        listener.getThisServer(sctg.getHost(), sctg.getPort(), ii + 1);

                                                    ApduPacket result = readIdFromServer(sctg);
                                                    if (result != null && result.getStatus() == 0) {
                                                        errorCode = 0;
                                                        readSuccess = true;
                                                        decodeIdCard(result);

                                                        // 服务地址正确，则次数服务器地址不变，否则切换到下一台服务器

                                                        long useTime = System.currentTimeMillis() - timeStart;

                                                        // When the whole run took under readThresholdMillis
                                                        // the same index is saved; otherwise the next one is
                                                        // saved, e.g. index 3 of 4 wraps to 0.
                                                        Logger.info(tag, "耗时：" + useTime + "-" + startSer);
                                                        // 如果读取时间小于阀值，则以初始地址为准
                                                        if (useTime < readThresholdMillis) {
                                                            serverPool.saveServerIndex(appContext, startSer);
                                                        } else {
                                                            startSer += 1;
                                                            if (startSer >= servers.size())
                                                                startSer = 0;
                                                            serverPool.saveServerIndex(appContext, startSer);
                                                        }
                                                        break;
                                                    } else {
                                                        // 如果返回的错误码是-10104, 则说明二代证打开失败，此时直接终止循环
                                                        if (-10104 == errorCode) {
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (readSuccess) {
                                                    break;
                                                }
                                                // This server used up its attempts, so the next pass
                                                // switches servers.
                                                failedCount++;
                                            }

                                            // The loop also ends after the third server, on
                                            // success (0), on the listed open or list errors, and
                                            // on any positive code; other negative codes let the
                                            // next server be tried.
                                            if ((errorCode == -10106
                                                    || errorCode == -10104
                                                    || errorCode == -10010
                                                    || errorCode > 0
                                                    || (errorCode == 0 || readTryCount >= 3))) {
                                                break;
                                            }
                                        } else {
                                            // stopped was set, so the loop ends without a result.
                                            break;
                                        }
                                    }
                                    if (!readSuccess) {

                                        // Preset servers, copied from the config, are each tried
                                        // once in order, but only when a preset host is set and
                                        // the run did not time out.
                                        if (serverPool.getConfig().getPresetHost() != null && !serverPool.getConfig().getPresetHost().equals("")) {
                                            List<ServerAddress> serverId = new ArrayList<>(serverPool.getConfig().getPresetServers());
                                            for (int kk = 0; kk < serverId.size(); kk++) {
                                                Logger.debug("预设地址");
                                                if (timedOut) {
                                                    break;
                                                }
                                                ApduPacket success = null;
                                                success = readIdFromServer(serverId.get(kk));
                                                if (success != null && success.getStatus() == 0) {
                                                    decodeIdCard(success);
                                                    errorCode = 0;
                                                    isSuccess = true;
                                                    // The saved index is the rotation's current one, not
                                                    // the preset server's position.
                                                    serverPool.saveServerIndex(appContext, startSer);
                                                    break;
                                                }
                                            }
                                        }
                                        // handlerError fires only when neither the rotation nor a
                                        // preset server succeeded.
                                        if (!readSuccess && !isSuccess) {
                                            callback.handlerError(errorCode);
                                        }
                                    }
                                    break;
                                } catch (Exception ex) {
                                    Logger.error("idread excepion", ex);
                                    // Any exception in the server phase gives -99; the outer catch
                                    // does the same for the open phase.
                                    errorCode = -99;
                                    callback.handlerError(errorCode);
                                    break;
                                }
                            }
                        } catch (Exception ex) {
                            Logger.error("idread excepion", ex);
                            errorCode = -99;
                            callback.handlerError(errorCode);
                        } finally {
                            // 收工
                            if (errorCode != -10007) {
                                // The result is reported for every code except -10007.
                                DeviceInfo.reportResult(errorCode, managerInfo);
                            }
                            try {
                                synchronized (lock) {
                                    lock.notifyAll();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // reading is cleared last, so a new run cannot start before the
                            // callbacks and the report above have finished.
                            reading = false;
                        }
                    }
                };
            }

            executor.execute(readerTask);
        }
    }

    /**
     * Relays one read through the given server: it connects a new SamClient, sends the card's open
     * answer, then loops, forwarding each A4 or A5 command to the card and sending the card's
     * reply back until the server sends F2 or F5, whose packet is returned. Each failure sets
     * errorCode and returns null, and the client is closed in all cases.
     */
    public final ApduPacket readIdFromServer(ServerAddress ldpm) {
        Logger.info(tag, "readid");
        SamClient samClient = new SamClient(null);
        try {
            samClient.setServer(ldpm);

            // 通道连接
            int csi = connectSam(samClient);
            // A nonzero connect result becomes errorCode unchanged.
            if (csi != 0) {
                errorCode = csi;
                return null;
            }
            // The first packet is a copy of the card's open answer held in response.
            ApduPacket sendde = new ApduPacket();
            ApduPacket reved = null;
            sendde.parse(response.toBytes());
            stateChanged(11);
            callback.handlerMessage(10001, 30);
            while (true) {
                Logger.debug("Sent to Server:" + HexUtils.toHexString(sendde.toBytes(), 0, 0, sendde.toBytes().length));
                Logger.info(tag, "Sent to Server");
                reved = samClient.exchange(sendde);
                Logger.info(tag, "Recive from Server");

                if (reved == null) {
                    Logger.debug(tag, "SAM ERROR:" + (reved != null ? Integer.toHexString(reved.getStatus()) : ""));
                    // -10012 means no reply from the server, and -10317 below means a reply with
                    // nonzero status.
                    errorCode = -10012;
                    return null;
                } else if (reved.getStatus() != 0) {
                    Logger.info("Recive from Server:" + HexUtils.toHexString(reved.toBytes(), 0, 0, reved.toBytes().length));
                    Logger.debug(tag, "SAM ERROR:" + Integer.toHexString(reved.getStatus()));
                    errorCode = -10317;
                    Logger.debug("Recive from Server:" + HexUtils.toHexString(reved.toBytes(), 0, 0, reved.toBytes().length));
                    return null;
                } else {
                    Logger.debug("Recive from Server:" + HexUtils.toHexString(reved.toBytes(), 0, 0, reved.toBytes().length));

                    byte cmd = reved.getCommand();
                    // F2 or F5 ends the exchange and goes back to the caller for decoding.
                    if (cmd == (byte) 0xF2 || cmd == (byte) 0xF5) {
                        stateChanged(16);
                        return reved;
                    }

                    if (cmd == (byte) 0xA4) {
                        stateChanged(13);
                        Logger.debug("Reader AuthID");
                        sendde = authId(reved.toBytes());
                        callback.handlerMessage(10001, 50);
                        // A null card reply gives -10113, and a reply with nonzero status gives
                        // -10115.
                        if (sendde == null || sendde.getStatus() != 0) {
                            Logger.info("Reader A4 ERROR");
                            if (sendde != null)
                                errorCode = -10115;
                            else
                                errorCode = -10113;
                            return null;
                        }
                    } else if (cmd == (byte) 0xA5) {
                        stateChanged(15);
                        Logger.trace("Reader ReadInfo");

                        // A reply cached from an earlier server is parsed into the outgoing
                        // packet, so the card is not read again.
                        if (cachedReadInfo != null) {
                            sendde.parse(cachedReadInfo);
                            callback.handlerMessage(10001, 75);
                        } else {
                            int tt = 0;
                            sendde = null;
                            // The card is asked at most twice while it returns nothing.
                            while (sendde == null && tt < 2) {
                                Logger.verbose(tag, "A5Reader Try:" + tt);
                                sendde = readInfo(reved.toBytes());
                                tt += 1;
                            }
                            callback.handlerMessage(10001, 75);
                            // After two null replies the code is -10119, and a nonzero status
                            // gives -10121; a good reply is cached for later servers in this run.
                            if (sendde == null || sendde.getStatus() != 0) {
                                Logger.info("Reader A5 ERROR:" + (sendde != null ? Integer.toHexString(sendde.getStatus()) : ""));
                                if (sendde != null)
                                    errorCode = -10121;
                                else
                                    errorCode = -10119;
                                return null;
                            } else {
                                cachedReadInfo = sendde.toBytes();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Exceptions, including those thrown by the card callbacks, give -99.
            errorCode = -99;
            Logger.error("readid exception", ex);
            return null;
        } finally {
            samClient.close();
        }
    }

    @Override
    public void stateChanged(int state) {
        // Only raises the stage, so a lower stage such as 11 after 16 is ignored; the stages set
        // here are 10, 11, 13, 15 and 16.
        if (state > this.state) {
            this.state = state;
        }
    }

    /**
     * Connects with the shared config and returns the client's result code, 0 on success.
     */
    public final int connectSam(SamClient samClient) {
        int csi = samClient.connect(managerInfo);
        Logger.verbose(tag, "connect sam:" + samClient.getServer().getHost() + "," + "result: " + csi);
        Logger.info(tag, "connect sam result: " + csi);
        return csi;
    }

    public void setListener(IDecodeIDServerListener listener) {
        this.listener = listener;
    }

    /**
     * Looks the package up through PackageManager; a failed lookup prints the stack trace and
     * returns null.
     */
    public String getAppPackageName() {
        String appPName = appContext.getPackageName();
        String apkName = null;
        try {
            ApplicationInfo info = appContext.getPackageManager().getApplicationInfo(appPName, 0);
            apkName = info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return apkName;
    }

    /**
     * Passes the server's A4 packet to the card through the callback and parses the reply, with
     * the same header and 16-byte rounding as readOpenId; a null reply gives null.
     */
    public final ApduPacket authId(byte[] cmd) throws IOException {
        Logger.info(tag, "authid");

        byte[] ret = callback.authId(cmd);

        Logger.info(tag, "authid end");

        if (ret == null) {
            return null;
        }

        int zLen = (ret.length - 6 - 1) / 16 * 16;
        byte[] zzCmd = new byte[zLen];
        System.arraycopy(ret, 6, zzCmd, 0, zzCmd.length);
        System.arraycopy(zzCmd, 0, ret, 6, zzCmd.length);

        ApduPacket a4ID = new ApduPacket();
        a4ID.parse(ret);
        return a4ID;
    }

    /**
     * Does for the A5 packet what authId does for A4, but a reply shorter than 6 bytes also gives
     * null.
     */
    public final ApduPacket readInfo(byte[] cmd) throws IOException {
        Logger.info(tag, "readinfo");

        byte[] ret = callback.readInfo(cmd);

        Logger.info(tag, "readinfo end");

        if (ret == null || ret.length < 6) {
            return null;
        }

        int zLen = (ret.length - 6 - 1) / 16 * 16;
        byte[] zzCmd = new byte[zLen];
        System.arraycopy(ret, 6, zzCmd, 0, zzCmd.length);
        System.arraycopy(zzCmd, 0, ret, 6, zzCmd.length);

        ApduPacket a5ID = new ApduPacket();
        a5ID.parse(ret);
        return a5ID;
    }

    /**
     * Decodes the final packet with the config; the listener stores the result in message and
     * hands a card object to callback.readIDSuccess.
     */
    public void decodeIdCard(ApduPacket resulte) {
        IdCardDecoder parser = new IdCardDecoder();
        parser.setListener(new IdCardDecodeListener() {
            @Override
            public void onDecoded(IdentityCardZ idCardZ, String log) {
                // When the decoder's log counts as empty under ValueUtil.isEmpty2, message is the
                // card as JSON; otherwise message is the log, and the card is rebuilt from it with
                // IdCardParser.parse.
                if (ValueUtil.isEmpty2(log)) {
                    message = IdCardParser.toJson(idCardZ);
                    callback.readIDSuccess(idCardZ);
                } else {
                    message = log;
                    callback.readIDSuccess(IdCardParser.parse(message));
                }
            }
        });
        parser.decode(resulte, managerInfo);
    }

    // 设置超时时间［s］
    public void setTimeoutSeconds(int timeout) {
        // The value is taken as is; a negative one makes the server loop time out at its first
        // check.
        this.timeoutSeconds = timeout;
    }
}
