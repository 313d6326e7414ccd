/*
 * Drives a contact smart card slot and an NFC ID card reader through vendor libraries behind the
 * CardOperations and IPOSCardReader interfaces. The constructor builds the slot reader and slot
 * helper only on one device model, and init builds the NFC utility only on the models
 * isSupportedModel accepts, so the IC methods depend on the first and the ID methods depend on the
 * second. Each read or write helper powers the card on, which also selects slot 0, then hands this
 * object to a new SimCardReader as its CardOperations, then powers the card off. findIDCard polls
 * on its own thread until an ID card is seen or stopFindIDCard clears the shared searching flag.
 */
package com.renletro.cardreader;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;

import com.renletro.auth.DeviceInfo;
import com.renletro.auth.Logger;
import com.renletro.card.CardOperations;
import com.renletro.card.SimCardReader;
import com.renletro.icardreader.model.ICCardInfo;
import com.renletro.reader.pos.IPOSCardReader;
import com.telpo.nfc.CardTypeEnum;
import com.telpo.nfc.NfcUtil;
import com.telpo.nfc.SelectCardReturn;
import com.telpo.tps550.api.TelpoException;
import com.telpo.tps550.api.reader.SmartCardReader;

import sunrise.wangpos.IRegisterICCardLister;

public class TelpoCardReader implements CardOperations, IPOSCardReader {
    public Context context;
    public SmartCardReader smartCardReader;
    public NfcUtil nfcUtil;

    /**
     * Set by findIDCard and cleared by the polling thread or by stopFindIDCard; volatile lets the
     * loop see a clear made on another thread.
     */
    public volatile boolean searching = false;
    public NfcAdapter.ReaderCallback idCallback;
    public Thread findThread;

    public IRegisterICCardLister cardListener;
    /**
     * Stays null, like smartCardReader, when the model check fails or the vendor classes fail to
     * load.
     */
    public IccSlotHelper slotHelper=null;

    public boolean isTelpoDevice(){
        if (Build.MODEL.toUpperCase().equals("TPS900")){
            return true;
        }
        return false;
    }

    public TelpoCardReader(Context context){
        this.context = context;
        if(isTelpoDevice()) {
            try {
                smartCardReader = new SmartCardReader(this.context);
                slotHelper = new IccSlotHelper(this.context);
            } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
                Logger.error("TPSPOSReader", e.getMessage());
            } catch (Throwable t) {
                Logger.error("TPSPOSReader", t.getMessage());
            }
        }
    }

    /**
     * doInBackground runs the blocking open off the calling thread. onPostExecute runs on the main
     * thread and selects slot 0 before it tells the listener ready(), so a selection failure only
     * logs a warning.
     */
    public class OpenReaderTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        public Boolean doInBackground(Void... params) {
            return smartCardReader.open();
        }

        @Override
        public void onPostExecute(Boolean aBoolean) {
            if(aBoolean) {
                try {
                    slotHelper.selectSlot(0, 0);
                    Logger.info("TPSPOSReader", "tps ready");
                    if (cardListener != null) cardListener.ready();
                } catch (TelpoException e) {
                    Logger.warn("TPSPOSReader", e.getMessage());
                }
            }else{
                Logger.info("TPSPOSReader", "tps not ready");
            }
        }

    }

    /**
     * Always returns true; whether the open succeeded is only known later, in onPostExecute.
     */
    public boolean openReaderAsync() {
        new OpenReaderTask().execute();
        return true;
    }

    @Override
    public void init() {
        // On other models nfcUtil stays null, and findIDCard, stopFindIDCard and transceive all
        // dereference it.
        if(isSupportedModel()) {
            nfcUtil = NfcUtil.getInstance();

        }
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    public boolean isSupportedModel() {
        String model = Build.MODEL;
        return model.equalsIgnoreCase("TPS537") || model.equalsIgnoreCase("D2") || model.equalsIgnoreCase("F2");
    }

    @Override
    public boolean findICCard() {
        return openReaderAsync();
    }

    @Override
    public void cardPowerOff() {
        smartCardReader.iccPowerOff();
    }

    @Override
    public boolean cardPowerOn() {
        try {
            // Slot 0 must be selected before power-on; a selection failure returns false without
            // trying iccPowerOn.
            slotHelper.selectSlot(0, 0);
        } catch (TelpoException e) {
            e.printStackTrace();
            return false;
        }
        return smartCardReader.iccPowerOn();
    }

    @Override
    public void icCardPowerOff() {
        cardPowerOff();
    }

    @Override
    public boolean icCardPowerOn() {
        return cardPowerOn();
    }

    @Override
    public byte[] icCardTransmitApdu(byte[] data) {
        return transmitCard(data);
    }

    @Override
    public byte[] transmitCard(byte[] data) {
        // transmitCard and icCardTransmitApdu both end in smartCardReader.transmit, so either
        // interface reaches the same slot.
        return this.transmitApdu(data);
    }

    @Override
    public void stopFindICCard() {
        // Clearing the listener first keeps an open task that is still in flight from reporting
        // ready().
        cardListener=null;
        smartCardReader.close();
    }

    @Override
    public boolean findIDCard(NfcAdapter.ReaderCallback callback ) {
        nfcUtil.initSerial();
        idCallback = callback;
        searching = true;
        findThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while(searching) {
                    // A null result or any other card type waits 2000 ms and tries again, until
                    // searching is cleared.
                    SelectCardReturn cardReturn = nfcUtil.selectCard();
                    if(cardReturn != null && cardReturn.getCardType() == CardTypeEnum.ID_CARD) {
                        searching = false;
                        // The callback only signals detection, and it receives a null Tag.
                        idCallback.onTagDiscovered(null);
                        break;
                    } else {
                        try {
                            Thread.sleep(2000);
                        } catch(Exception e) {
                        }
                    }
                }
            }
        });
        findThread.start();
        return true;
    }

    @Override
    public void stopFindIDCard() {
        searching = false;
        if (findThread != null) {
            // The interrupt cuts a pending 2000 ms sleep short, so the thread exits promptly; only
            // the thread from the latest findIDCard call is reached.
            findThread.interrupt();
        }
        nfcUtil.destroySerial();
    }

    @Override
    public byte[] transceive(byte[] data) {
        return nfcUtil.checkIDcard(data, 1000);
    }


    public ICCardInfo readCardInfo() {
        ICCardInfo readInfo = new ICCardInfo();
        try {
            // The finally block powers the card off on every exit from the try, including this
            // early return.
            boolean brel = cardPowerOn();
            if (!brel) {
                readInfo.retCode = "-2";
                return readInfo;
            }
            SimCardReader cardOp = new SimCardReader(this);
            String imsi = cardOp.queryImsi();
            String ICCID = cardOp.queryUsimNumber();

            // An IMSI result of -1 gives CARDTYPE 1 and any other result gives 0, while the ICCID
            // result alone decides retCode.
            if ("-1".equalsIgnoreCase(imsi)) {
                readInfo.CARDTYPE = "1";
            } else {
                readInfo.CARDTYPE = "0";
            }
            if ("-1".equalsIgnoreCase(ICCID)) {
                readInfo.retCode = ICCardInfo.RES_CARD_FAILED;
                readInfo.ICCID = "";
            } else {
                readInfo.retCode = ICCardInfo.RES_CARD_SUCCESS;
                readInfo.ICCID = ICCID;
            }
        } catch (Exception e) {
            e.printStackTrace();
            readInfo.retCode = ICCardInfo.RES_CARD_FAILED;
        } finally {
            cardPowerOff();
        }
        return readInfo;
    }

    public String readCardSerial() {
        boolean brel = cardPowerOn();
        if (!brel) {
            return "-2";
        }
        SimCardReader cardOp = new SimCardReader(this);
        String ICCID = cardOp.readMobileCardInfo();
        cardPowerOff();
        return ICCID;
    }

    public String readCardAccount() {
        boolean brel = cardPowerOn();
        if (!brel) {
            return "-2";
        }
        SimCardReader cardOp = new SimCardReader(this);
        String account = cardOp.readMobileCardSn();
        cardPowerOff();
        return account;
    }

    public String readCardNumber() {
        boolean brel = cardPowerOn();
        if (!brel) {
            return "-2";
        }
        SimCardReader cardOp = new SimCardReader(this);
        String account = cardOp.readMobileCardAllInfo();

        // Each -1 result falls through to the next variant, Xinjiang and then Liaoning, and the
        // last result is returned even if it is still -1.
        if (account.equals("-1")) {
            account = cardOp.readMobileCardAllInfoXinjiang();
        }
        if (account.equals("-1")) {
            account = cardOp.readMobileCardAllInfoLiaoning();
        }
        cardPowerOff();
        return account;
    }

    public byte[] transmitApdu(byte[] apdu) {
        Logger.info("TPSPOSReader", "sendAPDU2IC");
        return smartCardReader.transmit(apdu);
    }

    public String readCardField(String field) {
        boolean brel = cardPowerOn();
        if (!brel) {
            return "-2";
        }
        SimCardReader cardOp = new SimCardReader(this);
        String imsi = cardOp.writeMobileCardTemplate(field);
        cardPowerOff();
        return imsi;
    }

    public String readCardData( String tempValue) {
        boolean brel = cardPowerOn();
        if (!brel) {
            return "-2";
        }
        SimCardReader cardOp = new SimCardReader(this);
        String imsi = cardOp.writeMobileCard(tempValue);
        cardPowerOff();
        return imsi;
    }

    /**
     * When retCode is exactly 0, copies the ICCID bytes to the start of the buffer and returns
     * CARDTYPE as 1 or 0; otherwise returns -1. A 20-character ICCID needs a buffer of at least 20
     * bytes, or arraycopy throws, which is caught and gives -1.
     */
    public int readCardIdInto(byte[] what) {
        try {
            ICCardInfo readInfo = readCardInfo();
            if(readInfo.retCode.equals("0")){
                if (readInfo.CARDTYPE.equals("1")) {
                    System.arraycopy(readInfo.ICCID.getBytes(), 0, what, 0, readInfo.ICCID.getBytes().length);
                    return 1;
                } else if(readInfo.CARDTYPE.equals("0")){
                    System.arraycopy(readInfo.ICCID.getBytes(), 0, what, 0, readInfo.ICCID.getBytes().length);
                    return 0;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return -1;
    }


    public String readCardDataText(String s) {
        boolean brel = cardPowerOn();
        if (!brel) {
            return "-2";
        }
        SimCardReader cardOp = new SimCardReader(this);
        String imsi = cardOp.writeMobileCard(s);
        cardPowerOff();
        return imsi;
    }

    public void setCardListener(IRegisterICCardLister cardListener) {
        this.cardListener = cardListener;
    }

    /**
     * Returns -2 when power-on fails, 0 on an exception, and otherwise the writeImsiSimple result.
     */
    public final int readCardStatus( String imsi) {
        try {
            boolean brel = cardPowerOn();
            if (!brel) {
                return Integer.parseInt("-2");
            }
            SimCardReader cardOp = new SimCardReader(this);
            int imsistate = cardOp.writeImsiSimple(imsi);
            return imsistate;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * True only when both steps return 1; the SMS number is not written once the IMSI step fails.
     */
    public boolean writeImsiAndSms(String imsi, String smsno) {
        Logger.debug("写入IMSI:" + imsi + ",smsNo:" +smsno);
        int imsistate = readCardStatus(imsi);
        if (imsistate != 1) {

            return false;
        }
        int smsstate = writeCardByte(smsno, (byte) 0x00);
        if (smsstate != 1) {

            return false;
        }
        return true;
    }

    public int writeCardByte(String smsNo, byte type) {
        try {
            // The finally block powers the card off on every exit, including the -2 return and an
            // exception that returns 0.
            boolean brel = cardPowerOn();
            if (!brel) {
                return Integer.parseInt("-2");
            }
            SimCardReader cardOp = new SimCardReader(this);
            int smsstatus = cardOp.writeMsgNumberDefault(smsNo,type);
            return smsstatus;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cardPowerOff();
        }

        return 0;
    }

    @Override
    public String getDeviceId(Context context) {
        return DeviceInfo.getDeviceId(context);
    }
}
