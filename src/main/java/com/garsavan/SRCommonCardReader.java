/*
 * Runs a background loop that connects to a card reader over USB OTG or a serial port and polls it
 * for a contactless card. When the loop finds an ID card or a transit card, it reads the card and
 * reports the parsed data or an error code through IReadCardCallBack, on the polling thread. init
 * stores the reader kind in the shared CommonUtil instance and starts the loop on a single-thread
 * executor. release closes the reader and stops the loop. The loop and release both pick the
 * reader by that stored kind, so it must match the reader object init created.
 */
package com.garsavan;

import android.content.Context;

import com.renletro.auth.Logger;
import com.renletro.auth.ValueUtil;
import com.renletro.json.JsonObject;
import com.renletro.json.JsonUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sunrise.api.CommonUtil;
import sunrise.api.ReaderType;
import sunrise.otg.SRotgCardReader;
import sunrise.serialport.SRSerialPortCardReader;

/**
 * 通用的读卡类，可读身份证和公交卡
 * 1，初始化
 * 2，连接阅读器+读卡
 */
public enum SRCommonCardReader {
    /**
     * The only instance, so every caller shares one reader, callback and set of flags, and a
     * second init replaces the first caller's setup.
     */
    INSTENCE;
    private String TAG = "SRCommonCardReader";
    /**
     * Volatile because init and release write it on the caller's thread while the loop reads it;
     * the loop copies it once per pass.
     */
    private volatile IReadCardCallBack mIReadCardCallBack;
    private ExecutorService mExecutor;
    private SRSerialPortCardReader mSerialPortCardReader;
    private SRotgCardReader mOTGReaderHelper;
    private String mConnectParam;
    /**
     * Set when a register call succeeds and cleared when a poll returns -2, which makes the next
     * pass reconnect.
     */
    private boolean mIsReaderConnected = false;
    /**
     * Volatile so the loop thread sees release set it and stops at its next condition check.
     */
    private volatile boolean mIsReleased = false;
    private boolean mIsLeaveCardCheck = true;//是否控制重复读取
    /**
     * Starts true so the first card found is read; init does not reset it, so its value carries
     * over a re-init.
     */
    private boolean mIsCardLeaved = true;//卡是否已离开感应区
    /**
     * Replaced with a new bean on every ID card read, so a bean already passed to onSuccess is not
     * changed by a later read.
     */
    private ReadCardResultBean mReadCardResultBean = new ReadCardResultBean();
    /**
     * Pause in milliseconds after each pass, so an idle reader is polled at most about 20 times a
     * second.
     */
    private final int WAIT_TIME = 50;

    /**
     * Tells onSuccess which nested class the bean holds.
     */
    public enum CardType {IdCard, YctCard}

    /**
     * An empty stringExtra selects the OTG reader. Anything else is taken as the serial connection
     * parameter, opened at 115200 baud. Every call starts a new polling thread and stops the
     * previous one.
     */
    public void init(Context context, String stringExtra, IReadCardCallBack iReadCardCallBack) {
        // shutdownNow interrupts the previous polling thread, and that loop exits when its while
        // check or its sleep sees the interrupt.
        if (mExecutor != null) {
            mExecutor.shutdownNow();
        }
        mIReadCardCallBack = iReadCardCallBack;
        mConnectParam = stringExtra;
        mIsReleased = false;
        // Forces the new loop to register the newly created reader before polling it.
        mIsReaderConnected = false;
        if (ValueUtil.isEmpty2(stringExtra)) {
            CommonUtil.getInstance().initReaderType(ReaderType.OTG);
            mOTGReaderHelper = new SRotgCardReader(null, context);
        } else {
            CommonUtil.getInstance().initReaderType(ReaderType.SERIAL_PORT);
            mSerialPortCardReader = new SRSerialPortCardReader(null, context);
        }
        mExecutor = Executors.newSingleThreadExecutor();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                readCardThread();
            }
        });
    }

    /**
     * Drops the callback first, closes the reader named by the stored kind, and then flags the
     * loop to stop. shutdown does not interrupt, so the loop finishes its current pass and sleep
     * before it sees mIsReleased, and a pass that already copied the callback may still report
     * once.
     */
    public void release() {
        mIReadCardCallBack = null;
        if (CommonUtil.getInstance().getReaderType()== ReaderType.OTG){
            mOTGReaderHelper.closedReader();
        }else {
            mSerialPortCardReader.closedReader();
        }
        mIsReleased = true;
        if (mExecutor != null) {
            mExecutor.shutdown();
        }
    }

    /**
     * Each pass reconnects if needed, polls the card type, acts on it and sleeps. A poll of -2
     * drops the connection, -1 marks the card as gone, 0 reads an ID card and 1 reads a transit
     * card. With leave-check on, a card is read once per placement: a card left on the reader for
     * a second gives about twenty polls of 0, but only the first one triggers a read.
     */
    private void readCardThread() {
        while (!mIsReleased && !Thread.currentThread().isInterrupted()) {
            // Copied once so the null check and the call in this pass use the same reference, even
            // if release clears the field meanwhile.
            IReadCardCallBack callBack = mIReadCardCallBack;
            if (!mIsReaderConnected) {
                if (CommonUtil.getInstance().getReaderType() == ReaderType.OTG) {
                    mIsReaderConnected = mOTGReaderHelper.registerOTGCard();
                    Logger.info(TAG, "USB方式连接结果：" + mIsReaderConnected);
                } else {
                    mIsReaderConnected = mSerialPortCardReader.registerReader(mConnectParam, 115200);
                    Logger.info(TAG, "serialport方式连接结果：" + mIsReaderConnected);
                }
            }
            if (!mIsReaderConnected) {
                Logger.error(TAG, "连接阅读器失败，再次尝试");
            } else {
                int cardType;
                if (CommonUtil.getInstance().getReaderType() == ReaderType.OTG) {
                    cardType = mOTGReaderHelper.checkNotContactCardType();
                    Logger.debug(TAG, "usb cardType:" + cardType);
                    if (cardType == -2) {//阅读器异常
                        mIsReaderConnected = false;
                    } else if (cardType == -1) {//找不到卡
                        mIsCardLeaved = true;
                    } else if (cardType == 0) {//找到卡
                        if (!mIsLeaveCardCheck || mIsCardLeaved) {//是否控制插/拔卡的响应
                            // Cleared before the read, so a failed read is not retried until the
                            // card has left the field.
                            mIsCardLeaved = false;
                            String readIDCard = mOTGReaderHelper.readIDCardByJsonSync();
                            Logger.debug(TAG, "readIDCardByJsonSync:" + readIDCard);
                            JsonObject idCardObj = JsonUtil.parseJson(readIDCard);
                            Integer result = idCardObj.getInteger("result");
                            // The JSON carries a result key only on failure, and its value becomes
                            // errCode; otherwise name and idNum are copied into a new IdCard bean.
                            if (result != null) {
                                if (callBack != null) callBack.onFail(result, "读证失败");
                            } else {
                                mReadCardResultBean = new ReadCardResultBean<ReadCardResultBean.IdCard>();
                                mReadCardResultBean.setCardData(new ReadCardResultBean.IdCard());
                                ((ReadCardResultBean.IdCard) mReadCardResultBean.getCardData()).setName(idCardObj.getString("name"));
                                ((ReadCardResultBean.IdCard) mReadCardResultBean.getCardData()).setIdNum(idCardObj.getString("idNum"));
                                if (callBack != null) callBack.onSuccess(CardType.IdCard, mReadCardResultBean);
                            }

                        }
                    } else if (cardType == 1) {
                        if (!mIsLeaveCardCheck || mIsCardLeaved) {
                            mIsCardLeaved = false;
                            String gzCardStr = mOTGReaderHelper.readGZCard();
                            // A reply longer than four characters is parsed as transit card JSON;
                            // a shorter one is parsed as a decimal error code, so "-12" gives
                            // onFail(-12, ...).
                            if (gzCardStr.length() > 4) {
                                ReadCardResultBean.YctCard yctCard = (ReadCardResultBean.YctCard) JsonUtil.parseObject(gzCardStr, ReadCardResultBean.YctCard.class);
                                ReadCardResultBean resultBean = new ReadCardResultBean();
                                resultBean.setCardData(yctCard);
                                if (callBack != null) callBack.onSuccess(CardType.YctCard, resultBean);
                            } else {
                                if (callBack != null) callBack.onFail(Integer.valueOf(gzCardStr), "读卡失败");
                            }
                        }
                    } else {
                        Logger.error(TAG, "default:" + cardType);
                    }
                } else {
                    // Same handling and poll codes as the OTG branch, run against the serial
                    // reader.
                    cardType = mSerialPortCardReader.checkNotContactCardType();
                    Logger.debug(TAG, "serialport cardType:" + cardType);
                    if (cardType == -2) {//阅读器异常
                        mIsReaderConnected = false;
                    } else if (cardType == -1) {//找不到卡
                        mIsCardLeaved = true;
                    } else if (cardType == 0) {//找到卡
                        if (!mIsLeaveCardCheck || mIsCardLeaved) {//是否控制插/拔卡的响应
                            mIsCardLeaved = false;
                            String readIDCard = mSerialPortCardReader.readIDCardByJsonSync();
                            Logger.debug(TAG, "readIDCardByJsonSync:" + readIDCard);
                            JsonObject idCardObj = JsonUtil.parseJson(readIDCard);
                            Integer result = idCardObj.getInteger("result");
                            if (result != null) {
                                if (callBack != null) callBack.onFail(result, "读证失败");
                            } else {
                                mReadCardResultBean = new ReadCardResultBean<ReadCardResultBean.IdCard>();
                                mReadCardResultBean.setCardData(new ReadCardResultBean.IdCard());
                                ((ReadCardResultBean.IdCard) mReadCardResultBean.getCardData()).setName(idCardObj.getString("name"));
                                ((ReadCardResultBean.IdCard) mReadCardResultBean.getCardData()).setIdNum(idCardObj.getString("idNum"));
                                if (callBack != null) callBack.onSuccess(CardType.IdCard, mReadCardResultBean);
                            }

                        }
                    } else if (cardType == 1) {
                        if (!mIsLeaveCardCheck || mIsCardLeaved) {
                            mIsCardLeaved = false;
                            String gzCardStr = mSerialPortCardReader.readGZCard();
                            if (gzCardStr.length() > 4) {
                                ReadCardResultBean.YctCard yctCard = (ReadCardResultBean.YctCard) JsonUtil.parseObject(gzCardStr, ReadCardResultBean.YctCard.class);
                                ReadCardResultBean resultBean = new ReadCardResultBean();
                                resultBean.setCardData(yctCard);
                                if (callBack != null) callBack.onSuccess(CardType.YctCard, resultBean);

                            } else {
                                if (callBack != null) callBack.onFail(Integer.valueOf(gzCardStr), "读卡失败");
                            }
                        }
                    } else {
                        Logger.error(TAG, "default:" + cardType);
                    }
                }
            }
            // Also runs after failed connection attempts. An interrupt is printed and ends the
            // loop.
            try {
                Thread.sleep(WAIT_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Catching the interrupt clears the thread's flag; setting it again is what lets
                // the while condition see it.
                Thread.currentThread().interrupt();
            }

        }
    }

    /**
     * With false, each pass that finds a card reads it again, so a resting card is reported about
     * every 50 ms plus the time a read takes.
     */
    public void setCardLeaveCheck(boolean isLeaveCardCheck) {
        this.mIsLeaveCardCheck = isLeaveCardCheck;
    }
}
