/*
 * Drives a USB OTG identity-card reader. It checks the connection, sends ApduPacket commands for
 * battery, card and reader info, and powers and exchanges APDUs with SIM/IC slots. It reads
 * identity cards with help from remote SAM servers: readWithTimeout runs readIdCard on a
 * background thread, and readIdCard opens the card with command 0x90, fetches an auth token and
 * walks the configured servers, calling runTransaction for each attempt. runTransaction starts a
 * TransactionThread that relays packets between the SAM session and the reader until a final reply
 * arrives, then decodes that reply through readCardInfo. The fields lastPackage, cardData and
 * reopenPending are shared between readIdCard and the transaction thread, and lock ties
 * runTransaction's wait to the thread's completion.
 */
package com.renletro.auth;

import android.content.Context;

import com.renletro.util.HexUtils;
import com.renletro.codec.IdCardDecodeListener;
import com.renletro.codec.IdCardDecoder;
import com.renletro.codec.IdCardParser;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.icardreader.tools.ICCardType;
import com.renletro.packet.ApduPacket;
import com.renletro.reader.IDecodeIDServerListener;
import com.renletro.reader.update.IUpdateProgressListener;
import com.renletro.sync.ReaderMutex;

import java.io.IOException;
import java.util.List;

public class OtgReaderDriver {
    public CardInfoListener cardInfoListener; // 读卡回调对象
    public IDecodeIDServerListener decodeServerListener;// 当前使用服务器的回调
    public ReaderStateListener stateListener;
    public RetryPolicy retryPolicy;// 读卡重试策略
    public ReaderConfig settings;// 读卡器配置
    public OtgCardReader connection = null;// OTG读卡器连接
    public Context context;
    public final long waitTimeoutMillis = 2000L;// 2秒
    /**
     * Monitor shared by runTransaction, which waits on it, and TransactionThread.run, which sets
     * its finished flag and calls notifyAll on it in a finally block.
     */
    public final Object lock = new Object();// 等待交互线程结束用的锁
    public String errorMessage = "";
    /**
     * While false, the transaction thread forwards 0xa4 and 0xa5 server commands to the reader and
     * treats any other non-final command as error -10317.
     */
    public boolean readerReady = false;// 读卡器是否已就绪
    /**
     * Set by the transaction thread when the reader answers a forwarded command with status 1;
     * readIdCard then reopens the card with command 0x90 before the next attempt and clears the
     * flag.
     */
    public boolean reopenPending;
    public String readerInfo = "";// 读卡器信息
    /**
     * Full byte image of the reply to the open-card command 0x90; TransactionThread parses it back
     * into lastPackage as the first packet sent to the SAM session.
     */
    public byte[] cardData;// 打开身份证返回的数据
    /**
     * Holds the open-card reply, then each packet passed between the SAM session and the reader
     * during a transaction; readIdCard resets it to null at the start of every read.
     */
    public ApduPacket lastPackage;// SAM返回的数据
    public SdkManager serverManager; // 服务器管理器

    public String[] serverAddresses = new String[]{
            "0100000500",
            "0200000500",
            "0300000500",
            "0400000500",
            "0500000500",
    };

    /**
     * readIdCard moves to the next server once the attempt counter for the current server reaches
     * this value, so with 2 each server gets two attempts while the retry policy allows
     * continuing.
     */
    public int retryCount = 2;// 每个服务器连续失败次数上限
    public long startTime = 0; // 记录开始时间
    public long endTime = 0; // 记录结束时间
    /**
     * Receives either the decoded card as JSON or the decoder's failure text, set from
     * readCardInfo's callback.
     */
    public String readerSerial = ""; // 身份证信息或错误信息

    /**
     * Leading byte sent with SIM power commands and transmitCard APDUs to select the slot;
     * setSlotType maps card types to it.
     */
    public byte slotType = 0;
    public byte[] readerIdBytes; // 读卡器ID

    public final ReaderMutex mutex = new ReaderMutex();


    /**
     * @param context        上下文
     * @param listener       读卡回调接口
     * @param stateListener  读卡器状态回调接口
     * @param retryPolicy    是否重试回调接口
     * @param readerSettings 读卡器工作时配置信息
     */
    public OtgReaderDriver(Context context, final CardInfoListener listener, final ReaderStateListener stateListener, final RetryPolicy retryPolicy, ReaderConfig readerSettings) {
        // Fields are assigned before initServerManager runs, because it passes settings to
        // SdkManager and reports states through stateListener.
        this.cardInfoListener = listener;
        this.stateListener = stateListener;
        this.retryPolicy = retryPolicy;
        this.settings = readerSettings;
        this.context = context;
        this.connection = new OtgCardReader(context);
        initServerManager();
        // readerIdBytes is the byte form of the hex reader ID taken from the configuration.
        this.readerIdBytes = HexUtils.hexToBytes(readerSettings.getReaderId());  // 初始化读卡器信息
    }

    /**
     * 判断读卡器是否已准备就绪
     */
    public boolean isReaderOk() throws IOException {
        // Throws IOException unless the connection exists in state 3; otherwise the result is
        // whatever ValueUtil.isEmpty2 reports for the hardware version string.
        checkConnected();
        String versionStr = connection.readHardwareVersion();
        return ValueUtil.isEmpty2(versionStr);
    }

    public final void checkConnected() throws IOException {
        OtgCardReader reader = connection;
        // State 3 is the value openReader sets after findAndOpenDevice succeeds; any other state,
        // or a null connection, counts as not connected, and every command method below calls this
        // check first.
        if (reader == null || reader.getReaderState() != 3) {
            Logger.trace(connection != null ? "reader state: " + connection.getReaderState() : "reader null");
            throw new IOException("阅读器未连接");// 没有连接读取器
        }
    }

    public boolean isReaderOpen() {
        return connection.isConnectedFlag();
    }

    public double getBatteryLevel() throws IOException {// 电量

        // Sends command and sub-command 0xf4 and, on status 0, converts the reply data into a
        // voltage with DeviceInfo.bytesToValue.
        checkConnected();

        ApduPacket pkg = new ApduPacket().setCommand((byte) 0xf4);
        pkg.setSubCommand((byte) 0xf4);

        ApduPacket response = connection.sendCommandWithTimeout(pkg);

        if (response != null && response.getStatus() == 0)   //正确返回
        {
            //电量低限3.4
            double voltage = DeviceInfo.bytesToValue(response.getData(), 0);
            // The voltage is scaled linearly from a 3.4 floor over a 1.3 span, so 3.4 gives 0.0,
            // 4.05 gives about 0.5 and 4.7 gives about 1.0; values outside that range are not
            // clamped.
            return (voltage - 3.4) / 1.3000000000000003;
        }

        // A null reply or a nonzero status is logged and passed to DriverConfig.logMessage before
        // the IOException is thrown.
        String str;
        if (response != null) {
            Logger.warn("OTGReaderDrvier", "电量返回: " + HexUtils.toHexString(response.toBytes(), 0, 0, response.toBytes().length));
            str = ("电量返回: " + HexUtils.toHexString(response.toBytes(), 0, 0, response.toBytes().length));
        } else {
            str = "电量返回为空 ";
            Logger.warn("OTGReaderDrvier", "电量返回为空 ");
        }
        DriverConfig.logMessage(str);
        throw new IOException("获取电量失败");
    }

    public void closeReader() {
        Logger.debug("OTGReaderDrvier", "otg closeReader");
        connection.closeReader();
    }

    /**
     * Returns 0 and moves the connection to state 3 when a device is found and opened; otherwise
     * it returns -1 and sets state 0. checkConnected depends on this state.
     */
    public int openReader() {
        Logger.debug("OTGReaderDrvier", "otg openReader");
        if (connection.findAndOpenDevice()) {
            connection.onStateChanged(3);
            return 0;
        } else {
            connection.onStateChanged(0);
            return -1;
        }
    }

    public String getCardInfo() throws IOException {
        // Sends command 0x26 and returns the reply data decoded with the platform default charset,
        // or an empty string when there is no reply or no data.
        checkConnected();

        ApduPacket pkg = new ApduPacket().setCommand((byte) 0x26);
        pkg.setStatus((byte) 0);
        pkg.setSubCommand((byte) 0x26);

        ApduPacket response = connection.sendCommandWithTimeout(pkg);

        if (response == null)
            return "";
        byte[] data = response.getData();

        if (data == null)
            return "";

        return new String(data);
    }

    public String getCardNumber() throws IOException {
        // Sends command 0x28 and returns null when no reply arrives.
        checkConnected();

        ApduPacket pkg = new ApduPacket().setCommand((byte) 0x28);
        pkg.setStatus((byte) 0);
        pkg.setSubCommand((byte) 0x28);

        ApduPacket response = connection.sendCommandWithTimeout(pkg);

        if (response == null) {
            return null;
        }

        byte[] data = response.getData();
        // The first 10 data bytes are placed at offsets 6 to 15 of a 16-byte buffer whose first 6
        // bytes stay zero; the reply data must hold at least 10 bytes, or System.arraycopy throws.
        byte[] readerData = new byte[16];
        System.arraycopy(data, 0, readerData, 6, 10);

        return HexUtils.toHexString(readerData, 0, 0, 16);
    }

    public String getReaderName() throws IOException {

        // Tries command 0x2e first and returns its data as text. When that reply is missing or
        // empty, it falls back to command 0x28 and builds a name from the machine code. Any
        // exception, including a parse failure on a malformed code, is logged and yields an empty
        // string.
        checkConnected();
        StringBuffer machineCodeString=new StringBuffer("");
        try {
            ApduPacket pkg;
            //使用新对接发命令的方法
            pkg = new ApduPacket().setCommand((byte) 0x2e).setStatus((byte) 0x00).setSubCommand((byte) 0x2e);

            ApduPacket response =  connection.sendCommandWithTimeout(pkg);

            if (response == null || response.getData() == null || response.getData().length < 1) {

                //非对接模式，使用原始机器码生成方式
                pkg = new ApduPacket().setCommand((byte) 0x28);
                pkg.setStatus((byte) 0);
                pkg.setSubCommand((byte) 0x28);

                response = connection.sendCommandWithTimeout(pkg);

                if (response != null && response.getData() != null && response.getData().length >= 1) {
                    Logger.debug("OTGReaderDrvier", "getReaderName success " + new String(response.getData()));
                }else {
                    return "";
                }

                byte[] data = response.getData();
                // The machine code is rebuilt from these pieces: character 0 as is, characters 1
                // to 3 read as hex and written in decimal, character 4 as is, character 5 as one
                // hex digit in decimal, then the rest read as hex in decimal, padded to five
                // digits. For example "A0FF1B0001F" gives A, 255, 1, 11 and 00031, so the result
                // is "SRA25511100031".
                String machineCode=new String(data);
                // 解析机器码
                machineCodeString
                        .append(machineCode.charAt(0))
                        .append(String.valueOf(Integer.parseInt(machineCode.substring(1, 4), 16)))
                        .append(String.valueOf(machineCode.charAt(4)))
                        .append(String.valueOf(Integer.parseInt(String.valueOf(machineCode.charAt(5)), 16)));
                String serialPart = String.valueOf(Integer.parseInt(machineCode.substring(6, machineCode.length()), 16));
                // Padding only lengthens short values; a serial part longer than five digits is
                // kept in full.
                while (serialPart.length() < 5) { // 不到五位，前面补0
                    serialPart = "0" + serialPart;
                }
                return "SR" + machineCodeString.append(serialPart).toString();

            } else {
                Logger.debug("OTGReaderDrvier", "getReaderName success " + new String(response.getData()));
            }
            //对接模式直接读取名称，不用解析字符串
            return new String(response.getData());
        } catch (Exception e) {
            Logger.warn("OTGReaderDrvier", "getReaderName err", e);
            return "";
        }
    }

    public String getReaderSerial() {
        return this.readerSerial;
    }

    public void setReaderSerial(String newreaderSerial) {
        this.readerSerial = newreaderSerial;
    }

    public byte[] readRawIdData(boolean isNewData) {
        // FrameCodec.readCard fills a 50000-byte scratch buffer and reports the used length in
        // length[0]; a nonzero result is logged and gives null, otherwise exactly the used bytes
        // are copied into a right-sized array.
        byte[] sendData = new byte[50000];
        int[] length = new int[1];
        int result = FrameCodec.readCard(sendData, length, connection, isNewData);
        if (result != 0) {
            Logger.info("OTGReaderDrvier", "sdtReader:" + result);
            return null;
        }
        byte[] readRawDataResult = new byte[length[0]];
        System.arraycopy(sendData, 0, readRawDataResult, 0, length[0]);
        return readRawDataResult;
    }

    public int getReaderStatus() {
        // Returns FrameCodec.checkCard's code for the connection unchanged.
        return FrameCodec.checkCard(connection);
    }

    public ApduPacket sendPackage(ApduPacket pkg) {
        return connection.sendCommandWithTimeout(pkg);
    }

    public final void readCardInfo(ApduPacket ret) {
        // Decodes the final transaction packet with the reader settings. The callback stores
        // either the card as JSON or the failure text in readerSerial. When a listener is set, it
        // receives an IdentityCardZ, which in the failure case is built from that text with
        // IdCardParser.parse.
        IdCardDecoder decoder = new IdCardDecoder();
        decoder.setListener(new IdCardDecodeListener() {
            @Override
            public void onDecoded(IdentityCardZ info, String strInfo) {
                if (ValueUtil.isEmpty2(strInfo)) {
                    setReaderSerial(IdCardParser.toJson(info));
                    if (cardInfoListener != null)
                        cardInfoListener.idInfo(info);
                } else { // 身份证读取失败
                    setReaderSerial(strInfo);
                    if (cardInfoListener != null)
                        cardInfoListener.idInfo(IdCardParser.parse(getReaderSerial()));
                }
            }

        });
        decoder.decode(ret, settings);
    }

    public int updateReaderFirmware(String strVersion, IUpdateProgressListener updateProgressListener) {
        return connection.updateFirmware(strVersion, updateProgressListener);
    }

    /**
     * Runs one SAM session on its own thread. It connects, sends the opened card data, then relays
     * packets between the server and the reader for at most 21 rounds, leaving the outcome in
     * resultCode.
     */
    public class TransactionThread extends Thread {// 与SAM交互的线程
        public OtgCardReader connection;
        public SamClient session;
        /**
         * Stays -10007 if the loop runs all rounds without reaching a final command; every other
         * exit assigns a specific code.
         */
        public int resultCode = -10007;
        /**
         * Read by runTransaction under lock; it is set only inside a synchronized block on lock,
         * together with notifyAll.
         */
        private boolean finished = false;

        public TransactionThread(OtgCardReader ICReaderConnection, SamClient samClient) {
            super();
            setName("Reader-Trans");
            setDaemon(true);
            connection = ICReaderConnection;
            session = samClient;
        }

        public int getResultCode() {
            return resultCode;
        }

        @Override
        public void run() {
            try {
                int connectResult = session.connect(settings);    // 链接sam
                Logger.trace("connect sam result: " + connectResult);

                // A nonzero connect result becomes the thread's result code directly.
                if (connectResult != 0) {
                    resultCode = connectResult;
                    return;
                }

                // lastPackage is normally the open reply set by readIdCard. A fresh packet is
                // created only so parse has a target.
                if (lastPackage == null) {
                    Logger.warn("OTGReaderDrvier", "pkg null,create new");
                    lastPackage = new ApduPacket();
                }

                // The first packet sent to the session is rebuilt from cardData, the byte image of
                // the open-card reply, so readIdCard must have filled cardData before starting the
                // transaction.
                lastPackage.parse(cardData);

                stateListener.stateChanged(11);

                // i runs from 0 to 20 inclusive, giving 21 exchanges before the loop falls through
                // with the initial result code.
                for (int i = 0; i <= 20; i++) {
                    Logger.debug("OTGReaderDrvier", "STS:" + Integer.toHexString(lastPackage.getCommand() & 0xff) + ",SAM resStatus:" + lastPackage.getStatus());

                    // Each round sends the current packet to the SAM session and replaces
                    // lastPackage with its answer; a null answer ends the transaction with -10012.
                    lastPackage = session.exchange(lastPackage);

                    Logger.debug("OTGReaderDrvier", "RFS");

                    if (lastPackage == null) {
                        resultCode = -10012;
                        return;
                    }

                    Logger.debug("OTGReaderDrvier", "CMD:" + Integer.toHexString(lastPackage.getCommand() & 0xff)
                            + ",SAM resStatus:" + lastPackage.getStatus() + ",pkgLen:" + lastPackage.getLength());

                    // A nonzero status from the session ends the transaction with -10317, and
                    // command 0xff ends it with -10316, before the command is examined further.
                    if (lastPackage != null && lastPackage.getStatus() != 0) {
                        resultCode = -10317;
                        return;
                    }

                    if (lastPackage.getCommand() == (byte) 0xff) {
                        resultCode = -10316;
                        return;
                    }

                    if (lastPackage.getCommand() == (byte) 0xa4) {
                        stateListener.stateChanged(12);
                        DriverConfig.logMessage("服务器处理：STATE_AUTH_ID");
                    }

                    if (lastPackage.getCommand() == (byte) 0xa5) {
                        stateListener.stateChanged(14);
                    }

                    // Commands 0xf2 and 0xf5 mark the final reply: the packet is handed to
                    // readCardInfo and the thread returns.
                    if (lastPackage.getCommand() == (byte) 0xf2 || lastPackage.getCommand() == (byte) 0xf5) {
                        stateListener.stateChanged(16);
                        if (lastPackage.getStatus() == 0) {
                            readCardInfo(lastPackage);
                            resultCode = 0;
                        } else {
                            resultCode = -10331;
                        }
                        return;
                    }

                    // Commands 0xa4 and 0xa5 are sent to the reader with sendSlowCommand, and its
                    // reply becomes the next packet for the session. A reply with nonzero status
                    // ends the transaction with -10115 for 0xa4 or -10121 for 0xa5, and status 1
                    // also sets reopenPending. A null reply gives -10113.
                    if (!readerReady) {
                        if (lastPackage.getCommand() == (byte) 0xa4 || lastPackage.getCommand() == (byte) 0xa5) {
                            // 向读卡器转发服务器指令
                            lastPackage = connection.sendSlowCommand(lastPackage);
                            if (lastPackage != null && lastPackage.getStatus() != 0) {
                                Logger.debug(HexUtils.toHexString(lastPackage.toBytes(), 0, 0, lastPackage.toBytes().length));
                                if (lastPackage.getStatus() == 1) {
                                    reopenPending = true;// 请求重新打开身份证
                                }
                                if (lastPackage.getCommand() == (byte) 0xa4) {
                                    resultCode = -10115;
                                }
                                if (lastPackage.getCommand() == (byte) 0xa5) {
                                    resultCode = -10121;
                                }
                                return;
                            } else if (lastPackage == null) {
                                resultCode = -10113;//读卡器没有回应
                                return;
                            }
                        } else {
                            resultCode = -10317;
                            Logger.debug(HexUtils.toHexString(lastPackage.toBytes(), 0, 0, lastPackage.toBytes().length));
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                Logger.warn("OTGReaderDrvier", "readerId exception", e);
                resultCode = -99;
            } finally {
                // The flag and notifyAll are set under lock in finally, so runTransaction wakes on
                // every exit path, including early returns and exceptions that become -99.
                synchronized (lock) {
                    finished = true;
                    lock.notifyAll();
                }
            }
        }
    }

    /**
     * 执行身份证读取，SAM卡读取身份证
     *
     * @return 0表示成功 其他表示错误
     */
    public int readWithTimeout(long timeoutMillis) {
        // Starts readIdCard on a new thread and waits up to timeoutMillis for it. If the wait ends
        // first or is interrupted, -10007 is returned while the read keeps running in the
        // background. A timeout of 0 waits until notified.
        errorMessage = ""; // 重置错误对象
        final Object waiter = new Object();
        final int[] result = {-10007}; // 响应超时，调用者可再次执行

        // The worker's notify needs the waiter monitor, which this thread releases only inside
        // wait, so the notice cannot arrive before waiting starts.
        synchronized (waiter) {
            new Thread() {
                @Override
                public void run() {
                    result[0] = readIdCard();
                    try {
                        synchronized (waiter) {
                            waiter.notify();
                        }
                    } catch (Exception e) {
                    }
                }

            }.start();
            try {
                waiter.wait(timeoutMillis); // 阻塞
            } catch (InterruptedException e) {
                result[0] = -10007;
            }
        }
        return result[0];
    }

    public final int readIdCard() {
        // This local startTime shadows the field and times the whole read, which decides the
        // server index saved on success.
        long startTime = System.currentTimeMillis();
        // A fresh serial number is written into the settings and the shared packet state is
        // cleared before the card is opened.
        ReaderEngine.getInstance().newSerial();
        String code = ReaderEngine.getInstance().getSerial();
        Logger.info("OTG正在读取,流水号:" + code);
        settings.setSn(code);
        settings.setStatus(2);
        settings.setDeviceInfo("");
        lastPackage = null;
        cardData = null;

        stateListener.stateChanged(10);
        // 打开身份证
        ApduPacket response = connection.sendSlowCommand(new ApduPacket().setCommand((byte) 0x90).setStatus((byte) 0));

        lastPackage = response;

        // The open counts as failed on a null reply, a nonzero status, missing or empty data, or
        // data of exactly 2 bytes; a reply with some bytes yields -10106, anything else -10104.
        if (lastPackage == null || lastPackage.getStatus() != 0 || (lastPackage.getData() == null) || (lastPackage.getData().length == 0) || lastPackage.getData().length == 2) {
            Logger.info("OTGReaderDrvier", "打开身份证: 失败");

            if (lastPackage != null && lastPackage.toBytes().length > 0) {
                Logger.info("OTGReaderDrvier", HexUtils.toHexString(lastPackage.toBytes(), 0, 0, lastPackage.toBytes().length));
                return -10106;
            } else {
                Logger.info("OTGReaderDrvier", "OPENID REUTN NULL");
                return -10104;
            }
        }

        // The whole reply packet, not only its data, is copied into cardData, because
        // TransactionThread parses cardData back into a packet.
        cardData = new byte[lastPackage.toBytes().length];
        System.arraycopy(lastPackage.toBytes(), 0, cardData, 0, cardData.length);
        Logger.trace("打开身份证: 成功");

        SamClient session = new SamClient(stateListener);

        try {
            // -10010 is returned when there is no server manager or no server list.
            if (serverManager == null) {
                return -10010;
            }

            // 鉴权服务
            int ret;
            ret = AuthServerClient.INSTANCE.fetchToken(settings);
            // A nonzero result from the auth token request is returned to the caller as is.
            if (ret != 0) {
                Logger.info("OTGReaderDrvier", "reqAuth : " + ret);
                return ret;
            }

            List<ServerAddress> addresses = settings.getListeners();
            if (addresses == null || addresses.size() == 0) {
                return -10010;
            }

            // 轮询选择起始服务器，这样可以均匀的使用全部的服务器
            int roundRobinServer = serverManager.getServerIndex(context);
            int lastServer;
            if (roundRobinServer > 0) {
                lastServer = roundRobinServer - 1;
            } else {
                lastServer = addresses.size() - 1;
            }

            reopenPending = false;

            int errorCode = -10007;
            int failCount = 0;
            boolean firstTry = true; // 是否为第一次读卡
            // The first round uses the starting server. Later rounds switch to the next index,
            // wrapping to 0, once failCount reaches retryCount, and stop when the current server
            // is already lastServer.
            for (int tryCount = 0; ; tryCount++) {
                if (tryCount == 0) {
                    ServerAddress address = addresses.get(roundRobinServer % addresses.size());
                    session.setServer(address);
                } else {
                    if (failCount >= retryCount) { // 2次
                        if (roundRobinServer != lastServer) {
                            roundRobinServer = roundRobinServer + 1;
                            if (roundRobinServer >= addresses.size()) {
                                roundRobinServer = 0;
                            }
                            Logger.warn("OTGReaderDrvier", "服务器 [" +session.getServer() + "] 已经连续 " + 2 + " 次失败，切换到下一个服务器");
                            ServerAddress address = addresses.get(roundRobinServer % addresses.size());
                            session.setServer(address);
                            failCount = 0;
                        } else {
                            break;// 所有服务器都已尝试过
                        }
                    }
                }

                try {
                    Thread.sleep(10);// 休眠10毫秒释放cpu
                } catch (InterruptedException e) {
                }

                Logger.info("使用服务器 [" +session.getServer() + "]进行解析");
                int readTime = tryCount + 1;
                Logger.info("正在读取:" + readTime + "次");

                // The decode server listener is told the host, the port and the 1-based attempt
                // number on that server.
                if (decodeServerListener != null)
                    decodeServerListener.getThisServer(session.getServer().getHost(), session.getServer().getPort(), failCount + 1);

                // When the previous transaction asked for it, the card is opened again with
                // command 0x90 and cardData is replaced, using the same failure checks and codes
                // as the first open.
                if (reopenPending) {
                    reopenPending = false;// 复位
                    // 打开身份证
                    ApduPacket rspPkgX = connection.sendSlowCommand(new ApduPacket().setCommand((byte) 0x90).setStatus((byte) 0));
                    lastPackage = rspPkgX;
                    if (null == rspPkgX || rspPkgX.getStatus() != 0 || (rspPkgX.getData() == null) || (rspPkgX.getData().length == 0) || rspPkgX.getData().length == 2) {
                        Logger.info("OTGReaderDrvier", "打开身份证: 失败");
                        if (lastPackage != null && lastPackage.toBytes().length > 0) {
                            Logger.info("OTGReaderDrvier", HexUtils.toHexString(lastPackage.toBytes(), 0, 0, lastPackage.toBytes().length));
                            return -10106;
                        } else {
                            Logger.info("OTGReaderDrvier", "OPENID REUTN NULL");
                            return -10104;
                        }
                    }
                    cardData = new byte[lastPackage.toBytes().length];
                    System.arraycopy(lastPackage.toBytes(), 0, cardData, 0, cardData.length);
                    Logger.trace("打开身份证: 成功");
                }

                errorCode = runTransaction(session);

                // The session is closed after each attempt, so the next one, possibly on another
                // server, connects afresh.
                session.close();// 断开服务器连接

                // failCount grows on every attempt and is reset only when the server changes.
                failCount = failCount + 1;// 记录失败次数
                if (firstTry && (errorCode == -10106 || errorCode == -10104)) {// 首次读卡打开身份证失败，则立即停止后续的重试
                    return errorCode;
                }

                // -10010 and any positive code end the read at once, without further retries.
                if (errorCode == -10010 || errorCode > 0) {
                    return errorCode;
                } else if (errorCode == 0) {// 读取成功
                    long costTime = System.currentTimeMillis() - startTime; // 计算总耗时
                    Logger.debug("OTGReaderDrvier", "耗时：" + costTime);
                    // On success, the server index saved for the next read depends on the elapsed
                    // time. Under 2000 ms the same server is kept, otherwise the next one,
                    // wrapping to 0; with 3 servers, index 2 and 2500 ms, the saved index is 0.
                    if (costTime < 2000) {// 不到2秒，继续使用此服务器
                        serverManager.saveServerIndex(context, roundRobinServer);
                    } else {
                        if (roundRobinServer + 1 < addresses.size()) {
                            serverManager.saveServerIndex(context, roundRobinServer + 1);// 使用下一个服务器
                        } else {
                            serverManager.saveServerIndex(context, 0);// 轮询切换
                        }
                    }
                    return errorCode;
                } else if (retryPolicy != null) {// 执行重试逻辑
                    // Other failures retry only when retryPolicy exists and tryAgain accepts
                    // tryCount + 2, the number the next attempt will carry.
                    if (retryPolicy.tryAgain(tryCount + 2) == true) {
                        firstTry = false;// 读取失败过一次
                        continue;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }

            // When the loop stops, the last attempt's code is returned.
            return errorCode;

        } catch (Exception e) {
            Logger.warn("OTGReaderDrvier", "driverReaderId e", e);
        } finally {
            session.close();// 断开服务器连接
        }

        // Reached only after an exception, which is logged; the session has already been closed in
        // finally.
        return -99;
    }

    public final int runTransaction(SamClient samClient) {
        // Returns -10102 without a connection; otherwise it blocks the caller until the
        // transaction thread has finished and returns its result code.
        if (connection == null) {
            return -10102;
        }

        // 使用独立线程执行交互逻辑
        TransactionThread transThread = new TransactionThread(connection, samClient);

        try {
            // The thread is started while lock is held, so its final notifyAll cannot come before
            // wait; the loop on finished also covers spurious wakeups.
            synchronized (lock) {
                // 在持有锁时启动，保证线程结束时的通知不会早于等待
                transThread.start();
                while (!transThread.finished) {
                    lock.wait();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // If the wait is interrupted, the method still returns, with whatever result code the
            // thread has set so far.
            transThread.interrupt();
        }

        return transThread.getResultCode();
    }


    public final void initServerManager() {
        // Called from the constructor after settings is assigned; it configures the shared
        // SdkManager with the settings and, when a state listener exists, reports states 0 and 4.
        serverManager = SdkManager.getInstance().configure(settings);
        if (stateListener != null) {
            stateListener.stateChanged(0);
            stateListener.stateChanged(4);
        }
    }

    /**
     * SIM卡上电，返回上电数据
     */
    public byte[] powerOnSim() throws IOException {

        checkConnected();

        // Command 0xf1 carries the slot byte as its only data; status 0 returns the power-on data,
        // and anything else is logged when present and raised as an IOException.
        ApduPacket pkg = new ApduPacket().setCommand((byte) 0xf1);
        pkg.setStatus((byte) 0);// 上电
        pkg.setData(new byte[]{slotType});
        pkg.setSubCommand((byte) 0xf1);

        ApduPacket response = connection.sendCommandWithTimeout(pkg);

        if (response != null && response.getStatus() == 0) {
            return response.getData();
        }

        if (response != null)
            DriverConfig.logMessage("OTG上电返回: " + HexUtils.toHexString(response.toBytes(), 0, 0, response.toBytes().length));

        throw new IOException("SIM卡上电失败");
    }

    public void powerOffSim() throws IOException {

        checkConnected();

        // Command 0xf2 powers the same slot off; the reply is not checked.
        ApduPacket pkg = new ApduPacket().setCommand((byte) 0xf2);
        pkg.setStatus((byte) 0);// 断电
        pkg.setData(new byte[]{slotType});
        pkg.setSubCommand((byte) 0xf2);

        connection.sendCommandWithTimeout(pkg);
    }

    public void setSlotType(ICCardType type) {
        // SIM and ICC share slot 0, NFC uses 2 and NFC ID uses 3; any other card type leaves
        // slotType unchanged.
        switch (type) {
            case SIM_SLOT:
            case ICC_SLOT:
                slotType = 0;
                break;

            case NFC_SLOT:
                slotType = 2;
                break;

            case NFC_ID_SLOT:
                slotType = 3;
                break;
        }
    }

    public void setDecodeServerListener(IDecodeIDServerListener decodeServerListener) {
        this.decodeServerListener = decodeServerListener;
    }

    public byte[] transmitCard(byte[] sendApdu) throws IOException {

        checkConnected();

        if (sendApdu == null) {
            Logger.info("OTGReaderDrvier", "APDU is null");
            return null;
        }

        // The APDU is prefixed with slotType, so a 5-byte APDU becomes 6 bytes of data: the slot
        // byte first, then the APDU unchanged.
        byte[] data = new byte[sendApdu.length + 1];
        System.arraycopy(sendApdu, 0, data, 1, sendApdu.length);
        data[0] = slotType;

        ApduPacket pkg = new ApduPacket().setCommand((byte) 0xf3);
        pkg.setStatus((byte) 0);
        pkg.setData(data);
        ApduPacket response = connection.sendCommandWithTimeout(pkg);

        // A missing reply, a nonzero status or empty data each raise an IOException, so a normal
        // return always carries at least one byte.
        if (response == null)
            throw new IOException("TransmitCard失败pkg null");

        if ((response.toBytes() != null) && (response.getData() != null) && (response.getData().length > 0))
            Logger.warn("OTGReaderDrvier", "transmitCard receive:" + HexUtils.toHexString(response.toBytes(), 0, 0, response.toBytes().length));


        if (response.getStatus() != 0)
            throw new IOException("TransmitCard失败status:" + response.getStatus());

        if (response.getData() == null || response.getData().length <= 0)
            throw new IOException("TransmitCard失败data null");

        return response.getData();
    }


}
