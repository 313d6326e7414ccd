/*
 * Drives a serial card reader and completes an identity-card read by relaying packets between the
 * reader and a remote SAM server. waitForConnect runs readIdCard on a worker thread with a
 * timeout. readIdCard opens the card, obtains a token, then walks the server list, calling
 * runTransaction for each attempt. runTransaction starts a TransactionThread and blocks on the
 * shared lock until that thread finishes, and the thread shares lastPackage, idCardBytes and
 * needReopen with readIdCard. Finished card data goes through decodeIdCard to the result callback
 * and into readerId, while the other public methods send single commands to the reader, several of
 * them after checking the connection with ensureConnected.
 */
package com.renletro.auth;

import android.content.Context;

import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.icardreader.tools.ICCardType;
import com.renletro.packet.ApduPacket;
import com.renletro.util.HexUtils;
import com.renletro.codec.IdCardDecodeListener;
import com.renletro.codec.IdCardDecoder;
import com.renletro.codec.IdCardParser;
import com.renletro.reader.IDecodeIDServerListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CardReaderDriver {
    private int readAttempts = 3;
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Elapsed-time limit for a successful read: under it the server that succeeded is saved as the
     * next starting index, otherwise the one after it is saved.
     */
    private final long timeoutMillis = 2000;
    private CardInfoListener stateCallback;
    public int maxRetries = 2;    // 同一服务器连续失败该次数后切换到下一个服务器
    private String errorMessage = "";
    private ReaderStateListener stateAdapter;
    /**
     * Packet shared between readIdCard and TransactionThread; it first holds the opened card's
     * reply, then each server or reader packet in turn.
     */
    private ApduPacket lastPackage;
    private ReaderConfig settings;
    /**
     * Copy of the full packet returned when the card was opened; each transaction parses it back
     * into lastPackage, so every attempt starts from the same data.
     */
    private byte[] idCardBytes;
    private RetryPolicy tryAgainPolicy;
    private Context context;
    /**
     * Obtained from SdkManager in initReader; when null, readIdCard returns -10010 without
     * contacting any server.
     */
    private SdkManager serverPicker;
    private boolean closed;
    private SerialReaderDevice reader = null;
    /**
     * Monitor that runTransaction waits on and that TransactionThread notifies when it finishes.
     */
    private Object lock = new Object();
    private String resultText = "";
    private IDecodeIDServerListener serverListener;
    /**
     * Holds the decoded card result set in decodeIdCard: either JSON built by IdCardParser or the
     * string the decoder passed.
     */
    private String readerId = "";
    private byte[] sessionKey;
    /**
     * Set by TransactionThread when the reader answers a forwarded command with status 1; the next
     * pass of the readIdCard loop reopens the card before retrying.
     */
    private boolean needReopen;
    /**
     * Slot byte sent with powerOn and powerOff and prefixed to every transmitCard payload; chosen
     * by setSlotType.
     */
    private byte slotType = 0x00;
    /**
     * Requires a reader whose state() is exactly 3; any other state, or a null reader, is logged
     * and reported as an IOException, so the calling method sends nothing to the device.
     */
    private void ensureConnected() throws IOException {
        if (this.reader == null || this.reader.state() != 3) {
            DriverConfig.logMessage(this.reader != null ? "reader state: " + this.reader.state() : "reader null");
            throw new IOException("阅读器未连接，请先连接阅读器再执行cardPowerOn");
        }
    }

    /**
     * Closes the device if present and marks the driver closed; waitForConnect clears the flag
     * again.
     */
    public void close() {
        if (this.reader != null) {
            this.reader.close();
        }
        this.closed = true;
    }

    /**
     * Sends command 0x91 and returns the whole reply packet as bytes, or null if anything throws,
     * including when the reader is null. TransactionThread calls it in its finally block after
     * every transaction.
     */
    public byte[] queryCardData(){

        try {
            ApduPacket res = this.reader.transCmd((new ApduPacket()).setCommand((byte) 0x91).setStatus((byte) 0).setSubCommand((byte) 0x91));
            return res.toBytes();
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Synchronized so only one read runs on this driver at a time. Each call takes a new serial
     * number from ReaderEngine and stores it, with mode 2, in settings before talking to the card.
     */
    private synchronized int readIdCard(){

        // 记录开始时间
        long time = System.currentTimeMillis();
        int res = -10007;
        ReaderEngine.getInstance().newSerial();
        String buss = ReaderEngine.getInstance().getSerial();
        Logger.info("OTG正在读取,流水号:"+buss);
        settings.setSn(buss);
        settings.setMode(2);
        settings.setLastMessage("");
        // Clears data from any earlier read so a failed open cannot reuse stale card bytes.
        lastPackage = null;
        idCardBytes = null;
        stateAdapter.stateChanged(10);
        lastPackage = reader.transCmd((new ApduPacket()).setCommand((byte) 0x90).setStatus((byte) 0x00));
        // Opening counts as failed on no packet, a nonzero status, or data that is null, empty or
        // exactly two bytes long; a failed reply that still has bytes gives -10106, no reply gives
        // -10104.
        if(lastPackage==null||lastPackage.getStatus()!=0
                ||(lastPackage.getData()==null||lastPackage.getData().length==0||lastPackage.getData().length==2)){

            Logger.info("ReadIDCardDriver","打开身份证: 失败");
            if (lastPackage != null && lastPackage.toBytes().length > 0) {
                Logger.info("ReadIDCardDriver", HexUtils.toHexString(lastPackage.toBytes(), 0, 0, lastPackage.toBytes().length));
                res = -10106;
            } else {
                Logger.info("ReadIDCardDriver","OPENID REUTN NULL");
                res = -10104;
            }

        }else{
            // The whole packet from toBytes is copied, not just its data section, so
            // TransactionThread can parse the full packet back later.
            idCardBytes = new byte[lastPackage.toBytes().length];
            System.arraycopy(lastPackage.toBytes(), 0, idCardBytes, 0, idCardBytes.length);
            Logger.verbose("打开身份证: 成功");

            // One client is reused for every attempt; the finally block below closes it on every
            // exit from the try, including the early returns.
            SamClient sam = new SamClient(stateAdapter);
            try {

                if(serverPicker==null){
                    res = -10010;
                }else {
                    // 请求 Authorization Code
                    int authp = AuthServerClient.INSTANCE.fetchToken(settings);

                    // Any nonzero token result is returned as the read's result code unchanged.
                    if (authp != 0) {
                        Logger.info("ReadIDCardDriver", "reqAuth : "+authp);
                        res=authp;
                    } else {

                        // 获取服务器列表
                        List<ServerAddress> serverList = settings.getListeners();
                        if (serverList == null || serverList.size() == 0) {
                            return -10010;
                        }

                        int currentServerIndex = serverPicker.getServerIndex(context);
                        // The server just before the starting one is the last to try, so the
                        // servers are visited once in a circle. With 3 servers and a saved index
                        // of 1 the order is 1, 2, 0, and the loop stops once index 0 has used up
                        // its attempts; a saved index of 0 makes 2 the last.
                        int lastTryIndex = (currentServerIndex > 0) ? currentServerIndex - 1 : serverList.size() - 1;
                        needReopen = false;
                        boolean isFirst = true;
                        int id_i = 0;
                        // 当前服务器的连续失败次数
                        int failCount = 0;
                        // Each pass is one attempt. failCount rises after every attempt, so with
                        // maxRetries 2 a server gets two attempts before the next pass moves on.
                        // The loop ends when the last server is exhausted or the retry policy
                        // refuses.
                        while (true) {
                            // Only the first pass picks the server directly; the modulo keeps a
                            // saved index beyond the list size in range.
                            if (id_i == 0) {
                                sam.setServer(serverList.get(currentServerIndex % serverList.size()));
                            } else if (failCount>=this.maxRetries) {
                                if (currentServerIndex == lastTryIndex) {
                                    break;
                                }
                                currentServerIndex = (currentServerIndex + 1 < serverList.size()) ? currentServerIndex + 1 : 0;
                                Logger.warn("ReadIDCardDriver", "服务器 [" + sam.getServer() + "] 已经连续 2 次失败，切换到下一个服务器");
                                sam.setServer(serverList.get(currentServerIndex % serverList.size()));
                                failCount=0;
                            }

                            // 等待一段时间后再重新连接服务器
                            try {
                                Thread.sleep(10L);
                            } catch (InterruptedException e) {
                            }

                            Logger.info("使用服务器 [" + sam.getServer() + "]进行解析");
                            int nextTry = id_i + 1;
                            Logger.info("正在读取:" + nextTry + "次");
                            if (serverListener != null) {
                                // failCount + 1 is the attempt number on the current server, e.g.
                                // 2 for its second try.
                                serverListener.getThisServer(sam.getServer().getHost(), sam.getServer().getPort(), failCount + 1);
                            }

                            // A previous attempt left the card needing to be reopened. The same
                            // open command and failure checks as before the loop run again, but
                            // here either failure ends the read immediately.
                            if(needReopen){
                                needReopen=false;
                                lastPackage = reader.transCmd((new ApduPacket()).setCommand((byte) 0x90).setStatus((byte) 0x00));
                                if(lastPackage==null||lastPackage.getStatus()!=0
                                        ||(lastPackage.getData()==null||lastPackage.getData().length==0||lastPackage.getData().length==2)){
                                    Logger.info("ReadIDCardDriver","打开身份证: 失败");
                                    if (lastPackage != null && lastPackage.toBytes().length > 0) {
                                        Logger.info("ReadIDCardDriver", HexUtils.toHexString(lastPackage.toBytes(), 0, 0, lastPackage.toBytes().length));
                                        res = -10106;
                                        return res;
                                    } else {
                                        Logger.info("ReadIDCardDriver","OPENID REUTN NULL");
                                        res = -10104;
                                        return res;
                                    }
                                }else{
                                    idCardBytes = new byte[lastPackage.toBytes().length];
                                    System.arraycopy(lastPackage.toBytes(), 0, idCardBytes, 0, idCardBytes.length);
                                    Logger.verbose("打开身份证: 成功");
                                }
                            }

                            // Blocks until the transaction thread finishes; the client is closed
                            // after each attempt and reconnected by the next one.
                            res = runTransaction(sam);
                            sam.close();
                            failCount++;
                            // Open failures are final only on the first attempt; on later attempts
                            // they fall through to the retry decision.
                            if (isFirst && (res == -10106 || res == -10104)) {
                                return res;
                            }
                            // -10010 and any positive code end the read without trying other
                            // servers.
                            if (res == -10010 || res > 0) {
                                return res;
                            }
                            if (res == 0) {
                                long now = System.currentTimeMillis();
                                long costTimeMs = now - time;
                                Logger.debug("ReadIDCardDriver", "耗时：" + costTimeMs);

                                // Example: 3 servers, success on index 2 after 2500 ms; that is
                                // over 2000, so index 0 is saved as the next starting server.
                                if (costTimeMs < timeoutMillis) {
                                    serverPicker.saveServerIndex(context, currentServerIndex);
                                } else {
                                    serverPicker.saveServerIndex(context, (currentServerIndex + 1 < serverList.size()) ? currentServerIndex + 1 : 0);
                                }
                                return res;
                            }
                            // tryAgain receives the number of the attempt about to be made,
                            // counting from 1, so after the first attempt (id_i 0) it is asked
                            // about attempt 2. A null policy allows no retries.
                            if (tryAgainPolicy != null &&
                                    tryAgainPolicy.tryAgain(id_i + 2)) {
                                id_i = nextTry;
                                isFirst = false;
                            } else {
                                break;
                            }
                        }

                        // This runs only when the loop ends without returning. Each backup server
                        // from the preset list is tried once until one returns 0, unless the alliance
                        // is "china_telecom" or no preset host is set. res keeps the last
                        // backup result.
                        if(!settings.getAlliance().equals("china_telecom") && serverPicker.getConfig().getPresetHost() != null && !serverPicker.getConfig().getPresetHost().equals("")){
                            List<ServerAddress> glist = new ArrayList<>(this.serverPicker.getConfig().getPresetServers());
                            for (int n = 0; n < glist.size(); n++) {
                                sam.setServer(glist.get(n));
                                // Each preset server gets one runTransaction call; the client is
                                // closed only by the finally block below.
                                res = runTransaction(sam);
                                if(res==0){
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.warn("ReadIDCardDriver", "driverReaderId e", e);
                // Any exception in the server phase, including one from the token request, becomes
                // -99.
                res = -99;
            } finally {
                sam.close();
            }
        }
        return res;
    }

    public String getReaderId() {
        return this.readerId;
    }

    /**
     * Tries command 0x2e first and returns its data as text. With no data there, it asks with 0x28
     * and builds a name: e.g. body "A00FB301F4" gives 'A', hex "00F" as 15, 'B', hex '3' as 3, and
     * hex "01F4" as 500 padded to "00500", so "SRA15B300500". Short or non-hex replies throw
     * inside the try and yield an empty string.
     */
    public String getReaderName() throws IOException {
        this.ensureConnected();
        StringBuffer s = new StringBuffer("");
        try {
            ApduPacket res = this.reader.transCmd((new ApduPacket()).setCommand((byte) 0x2e).setStatus((byte) 0).setSubCommand((byte) 0x2e));
            if (res != null && res.getData() != null && res.getData().length >= 1) {
                Logger.debug("ReadIDCardDriver","getReaderName success "+new String(res.getData()));
                return new String(res.getData());
            } else {
                ApduPacket res1 = this.reader.transCmd((new ApduPacket()).setCommand((byte)0x28).setStatus((byte)0).setSubCommand((byte)0x28));
                if (res1 != null && res1.getData() != null && res1.getData().length >= 1) {
                    Logger.debug("ReadIDCardDriver","getReaderName success "+new String(res1.getData()));
                    byte[] body = res1.getData();
                    String bd = new String(body);
                    String rg = s.append(bd.charAt(0)).append(String.valueOf(Integer.parseInt(bd.substring(1, 4), 16))).append(String.valueOf(bd.charAt(4))).append(String.valueOf(Integer.parseInt(String.valueOf(bd.charAt(5)), 16))).toString();
                    String num = String.valueOf(Integer.parseInt(bd.substring(6, bd.length()), 16));
                    // Left-pads with zeros to at least five digits; longer numbers are kept whole.
                    for (; num.length()<5; num= "0" +num);
                    return "SR" + rg + num;
                } else {
                    return "";
                }
            }
        } catch (Exception e) {
            Logger.warn("ReadIDCardDriver", "getReaderName err", e);
            return "";
        }
    }

    /**
     * Sends the slot byte. Success needs status 0 and a reply that echoes command 0xf1; otherwise
     * any reply is logged and null is returned.
     */
    public byte[] powerOn() throws IOException {
        this.ensureConnected();
        ApduPacket res = this.reader.transCmd((new ApduPacket()).setCommand((byte) 0xf1).setStatus((byte) 0).setData(new byte[]{this.slotType}).setSubCommand((byte) 0xf1));
        if (res != null && res.getStatus() == 0 && res.getCommand() == (byte) 0xf1) {
            return res.getData();
        } else {
            if (res != null) {
                Logger.info("cardPowerOn返回: " + HexUtils.toHexString(res.toBytes(), 0, 0, res.toBytes().length));
            }
            return null;
        }
    }

    /**
     * The reply is not checked.
     */
    public void powerOff() throws IOException {
        this.ensureConnected();
        this.reader.transCmd((new ApduPacket()).setCommand((byte) 0xf2).setStatus((byte) 0).setData(new byte[]{this.slotType}).setSubCommand((byte) 0xf2));
    }

    /**
     * ICC and SIM share slot 0x00, NFC uses 0x02 and NFC_ID 0x03; any other type leaves the
     * previous slot unchanged.
     */
    public void setSlotType(ICCardType iccardType) {
        switch (iccardType) {
            default:
                break;
            case ICC_SLOT:
            case SIM_SLOT:
                slotType = 0x00;
                break;
            case NFC_SLOT:
                slotType = 0x02;
                break;
            case NFC_ID_SLOT:
                slotType = 0x03;
                break;
        }
    }

    /**
     * Passes the packet straight to the device with no connection check.
     */
    public ApduPacket transCmd(ApduPacket pkg) {
        return this.reader.transCmd(pkg);
    }

    /**
     * Prepends the slot byte to the APDU, e.g. {0x11, 0x22} with slot 0x02 becomes {0x02, 0x11,
     * 0x22}, and sends it with command 0xf3. A missing reply, a nonzero status or empty reply data
     * each raise IOException, so a returned array is never empty.
     */
    public byte[] transmitCard(byte[] apdu) throws IOException {

        Logger.debug("ReadIDCardDriver", "apdu:" + HexUtils.toHexString(apdu, 0, 0, apdu.length));
        this.ensureConnected();
        byte[] data = new byte[apdu.length + 1];
        System.arraycopy(apdu, 0, data, 1, apdu.length);
        data[0] = this.slotType;
        ApduPacket res = this.reader.transCmd((new ApduPacket()).setCommand((byte) 0xf3).setStatus((byte) 0).setData(data));
        if (res == null) {
            throw new IOException("TransmitCard失败pkg null");
        } else {
            if(res.toBytes()!=null&&res.getData()!=null&&res.getData().length>0){
                Logger.warn("ReadIDCardDriver","transmitCard receive:"+HexUtils.toHexString(res.toBytes(),0,0,res.toBytes().length));
            }
            if (res.getStatus() != 0) {
                throw new IOException("TransmitCard失败status:" + res.getStatus());
            } else if (res.getData() != null && res.getData().length > 0) {
                Logger.debug("ReadIDCardDriver", "result:" + HexUtils.toHexString(res.getData(), 0, 0, res.getData().length));
                return res.getData();
            } else {
                throw new IOException("TransmitCard失败data null");
            }
        }
    }

    /**
     * Runs one server transaction for runTransaction on a daemon thread. It writes the outer
     * driver's lastPackage and needReopen fields and leaves its outcome in resultCode, which stays
     * -10007 if no branch sets it.
     */
    public class TransactionThread extends Thread {
        private SerialReaderDevice reader;
        private int resultCode = -10007;
        private SamClient server;

        public int getResultCode() {
            return this.resultCode;
        }

        public TransactionThread(SerialReaderDevice reader, SamClient server) {
            setName("Reader-Trans");
            setDaemon(true);
            this.reader = reader;
            this.server = server;
        }

        @Override
        public void run() {
            try {
                // A nonzero connect result becomes the transaction's result code, and no packets
                // are exchanged.
                int connResult = this.server.connect(settings);
                Logger.verbose("connect sam result: " + connResult);
                if (connResult == 0) {
                    if (lastPackage == null) {
                        Logger.warn("ReadIDCardDriver", "pkg null,create new");
                        lastPackage = new ApduPacket();
                    }
                    // Restarts from the packet saved when the card was opened.
                    lastPackage.parse(idCardBytes);
                    stateAdapter.stateChanged(11);
                    // At most 21 server round trips; if none reaches a final command, resultCode
                    // keeps -10007.
                    for (int i = 0; i <= 20; i++) {
                        Logger.debug("ReadIDCardDriver","STS:" + Integer.toHexString(lastPackage.getCommand() & 0xff)  + ",SAM resStatus:" + lastPackage.getStatus());
                        // Each pass sends the current packet to the server and acts on the command
                        // of its reply.
                        lastPackage = server.exchange(lastPackage);
                        Logger.debug("ReadIDCardDriver", "RFS");
                        if (lastPackage == null) {
                            // SAM返回null
                            resultCode = -10012;
                            break;
                        }
                        Logger.debug("ReadIDCardDriver","CMD:" + Integer.toHexString(lastPackage.getCommand() & 0xff) + ",SAM resStatus:" + lastPackage.getStatus() + ",pkgLen:" + lastPackage.getLength());
                        if (lastPackage != null && lastPackage.getStatus() != 0) {
                            // SAM返回错误
                            resultCode = -10317;
                            break;
                        }

                        if (lastPackage.getCommand() == -1) {
                            resultCode = -10316;
                            break;
                        }
                        // Commands -92 and -91 only report progress here; they are then forwarded
                        // to the reader below.
                        if (lastPackage.getCommand() == -92) {
                            // 开始授权
                            stateAdapter.stateChanged(12);
                            DriverConfig.logMessage("服务器处理：STATE_AUTH_ID");
                        }
                        if (lastPackage.getCommand() == -91) {
                            stateAdapter.stateChanged(14);
                        }

                        // -14 and -11 carry the finished card data, which is decoded, and the
                        // transaction succeeds.
                        if (lastPackage.getCommand() == -14) {
                            // 开始处理读卡数据
                            stateAdapter.stateChanged(16);

                            if(lastPackage.getStatus()==0) {
                                // 发送数据到APP
                                decodeIdCard(lastPackage);
                                resultCode = 0;
                                break;
                            }
                            resultCode = -10331;
                            break;
                        }

                        if(lastPackage.getCommand()==-11) {
                            // 开始处理读卡数据
                            stateAdapter.stateChanged(16);

                            if(lastPackage.getStatus()==0) {
                                // 发送数据到APP
                                decodeIdCard(lastPackage);
                                resultCode = 0;
                                break;
                            }
                            resultCode = -10331;
                            break;
                        }

                        // Any command other than the two forwardable ones is an error.
                        if (lastPackage.getCommand() != -92 && lastPackage.getCommand() != -91) {

                            // 其他指令视为错误
                            resultCode = -10317;
                            Logger.debug(HexUtils.toHexString(lastPackage.toBytes(), 0, 0, lastPackage.toBytes().length));
                            break;

                        }

                        // 将SAM指令转发给阅读器
                        lastPackage = this.reader.transCmd(lastPackage);
                        // The reader's reply becomes the next packet sent to the server. On a
                        // nonzero status, status 1 also asks readIdCard to reopen the card. The
                        // code becomes -10115 or -10121 when the reply command is -92 or -91;
                        // otherwise resultCode keeps its earlier value.
                        if (lastPackage != null && lastPackage.getStatus() != 0) {
                            Logger.debug(HexUtils.toHexString(lastPackage.toBytes(), 0, 0, lastPackage.toBytes().length));
                            // 阅读器TransCmd失败
                            if(lastPackage.getStatus()==1) {
                                needReopen=true;
                            }
                            if (lastPackage.getCommand() == -92) {
                                resultCode = -10115;
                            }

                            if (lastPackage.getCommand() == -91) {
                                resultCode = -10121;
                            }
                            break;
                        }
                        if (lastPackage == null) {
                            resultCode = -10113;
                            break;
                        }
                    }
                } else {
                    resultCode = connResult;
                }
            } catch (Exception e) {
                Logger.warn("ReadIDCardDriver", "readerId exception", e);
                resultCode = -99;
            } finally {
                // Runs after success, failure or exception. queryCardData catches its own
                // exceptions, so the notify below is reached and the waiting runTransaction wakes.
                queryCardData();
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }
    }

    /**
     * Returns -10102 with no reader. Otherwise it runs one TransactionThread and blocks until that
     * thread notifies lock. It then interrupts the thread and calls closeId on the reader before
     * reading the result code.
     */
    private int runTransaction( SamClient server) {
        if (this.reader == null) {
            return -10102;
        } else {
            CardReaderDriver.TransactionThread transactionThread = new CardReaderDriver.TransactionThread(this.reader, server);
            try {
                // 在持有锁时启动线程，避免线程在等待前就已发出通知
                synchronized (lock) {
                    transactionThread.start();
                    lock.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                transactionThread.interrupt();
                this.reader.closeId();
            }
            return transactionThread.getResultCode();
        }
    }

    /**
     * Decodes the final packet with settings. The listener stores the result in readerId and
     * forwards a card to stateCallback when one is set. An empty apdu string means the decoder
     * produced a card object, stored as JSON; otherwise the apdu string is stored and parsed back
     * into a card.
     */
    private void decodeIdCard(ApduPacket pkg) {
        IdCardDecoder decoder = new IdCardDecoder();
        decoder.setListener(new IdCardDecodeListener() {

            @Override
            public void onDecoded(IdentityCardZ card, String apdu) {
                if (ValueUtil.isEmpty2(apdu)) {
                    CardReaderDriver.this.setReaderId(IdCardParser.toJson(card));
                    if(stateCallback!=null)
                    stateCallback.idInfo(card);

                }else {
                    CardReaderDriver.this.setReaderId(apdu);
                    if(stateCallback!=null)
                    stateCallback.idInfo(IdCardParser.parse(readerId));
                }
            }
        });
        decoder.decode(pkg, this.settings);
    }

    /**
     * Returns -2 when no device was supplied. Otherwise it closes any open port, ignoring errors,
     * re-attaches the state listener and returns the device's open result.
     */
    public int openReader(String path, int baudRate) {
        if (this.reader == null) {
            return -2;
        } else {
            try {
                this.reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.reader.setStateAdapter(stateAdapter);
            return this.reader.open(path, baudRate);
        }
    }

    /**
     * Runs readIdCard on a new thread and waits up to timeout ms for its result. The thread starts
     * while waitLock is held, so its notify cannot come before the wait. Returns -10007 if the
     * read has not finished in time (a timeout of 0 waits without limit) and -7 if the wait is
     * interrupted; a result arriving after the timeout is not returned. The SdkManager reading
     * flag is true throughout.
     */
    public int waitForConnect(long timeout) {

        errorMessage = "";
        this.closed = false;
        SdkManager.getInstance().setReading(true);
        int[] resContainer = new int[]{-10007};     // 未得到结果时默认的错误码
        Object waitLock = new Object();
        synchronized (waitLock) {
            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        resContainer[0] = readIdCard();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        synchronized (waitLock) {
                            waitLock.notify();      // 激活等待信号
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();                             // 启动线程
            try {
                waitLock.wait(timeout);                 // 等待激活信号
            } catch (InterruptedException e) {          // 等待被中断
                resContainer[0] = -7;
                e.printStackTrace();
            }

        }
        SdkManager.getInstance().setReading(false);
        return resContainer[0];
    }

    public void setServerListener(IDecodeIDServerListener serverListener) {
        this.serverListener = serverListener;
    }

    public void setReaderId(String readerId) {
        this.readerId = readerId;
    }

    /**
     * initReader runs before reader is assigned, so the states it emits reach only the listener.
     * readerDevice must be non-null because its state listener is set here. sessionKey is decoded
     * from the config's hex string.
     */
    public CardReaderDriver(Context context, CardInfoListener resultCallback, ReaderStateListener stateAdapter,
                            RetryPolicy policy, ReaderConfig config, SerialReaderDevice readerDevice) {
        stateCallback = resultCallback;
        this.stateAdapter = stateAdapter;
        tryAgainPolicy = policy;
        settings = config;
        this.context = context;
        initReader();

        sessionKey = HexUtils.hexToBytes(config.getSessionKey());
        reader = readerDevice;
        reader.setStateAdapter(this.stateAdapter);
    }

    /**
     * Configures SdkManager with settings and keeps the result as serverPicker, then reports
     * states 0 and 4 if a listener exists.
     */
    private void initReader() {
        serverPicker = SdkManager.getInstance().configure(settings);

        if(stateAdapter != null) {
            stateAdapter.stateChanged(0);
            stateAdapter.stateChanged(4);
        }
    }

    /**
     * Sends command 0x26 and returns its data as text, or an empty string when there is no reply
     * or no data.
     */
    public String getCardSerial() throws IOException {
        this.ensureConnected();
        ApduPacket res = this.reader.transCmd((new ApduPacket()).setCommand((byte) 0x26).setStatus((byte) 0).setSubCommand((byte) 0x26));
        if (res == null) {
            return "";
        } else {
            byte[] data = res.getData();
            return data != null ? new String(data) : "";
        }
    }

    /**
     * Sends command 0x28 and needs at least 10 data bytes, else returns null. The first 10 bytes
     * are right-aligned in a 16-byte buffer, so six zero bytes precede them, and the buffer is
     * returned as hex; bytes after the tenth are ignored.
     */
    public String getDeviceInfo() throws IOException {
        this.ensureConnected();
        ApduPacket res = this.reader.transCmd((new ApduPacket()).setCommand((byte) 0x28).setStatus((byte) 0).setSubCommand((byte) 0x28));
        if (res == null) {
            return null;
        } else {
            byte[] sns = res.getData();
            if (sns == null || sns.length < 10) {
                return null;
            }
            byte[] b2 = new byte[16];
            System.arraycopy(sns, 0, b2, 6, 10);
            return HexUtils.toHexString(b2, 0, 0, b2.length);
        }
    }

}
