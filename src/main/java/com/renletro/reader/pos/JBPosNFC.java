/*
 * Connects a POS terminal's card services to IPOSCardReader. ID-card search and its APDU exchange
 * go through the card object of ServiceManager. Contact IC-card power and APDUs go through a
 * PosCardManager created in init. findIDCard starts a detection whose success handler calls the
 * stored ReaderCallback once with a null tag and then clears it. findICCard repeats that search
 * with the last callback given. init must run before icCardPowerOn or icCardPowerOff, because they
 * use mPosCardManager without a null check.
 */
package com.renletro.reader.pos;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import com.basewin.services.ServiceManager;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;
import com.renletro.auth.DeviceInfo;
import com.renletro.auth.DriverConfig;
import com.renletro.auth.Logger;
import com.renletro.callback.IdCardCallback;
import com.renletro.util.HexUtils;

/**
 * pos机读卡器
 */
public class JBPosNFC implements IPOSCardReader {

    private String TAG = getClass().getName();
    /**
     * Callback for the search in progress; the success handler clears it so one search notifies it
     * at most once.
     */
    private NfcAdapter.ReaderCallback nfcCallBack = null;
    /**
     * Kept after a success so that findICCard can start a new search with the same receiver.
     */
    private NfcAdapter.ReaderCallback lastCallBack = null;
    private PosCardManager mPosCardManager;

    @Override
    public void init() {
        mPosCardManager = new PosCardManager();
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public byte[] transceive(byte[] back) {
        PosByteArray posByteArray = new PosByteArray();
        byte[] bb=null;
        try {
             posByteArray =  ServiceManager.getInstence().getCard().transmitApduToIdCard(back);
            // 多留一个字节在末尾
            int totalLength = posByteArray.buffer.length + 1;
            int start = 0;
            bb = new byte[totalLength];
            // The response is copied into an array one byte longer, whose last byte stays 0; for
            // example a 12-byte reply gives a 13-byte result.
            System.arraycopy(posByteArray.buffer, start, bb, 0, posByteArray.buffer.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays null when the service call or the copy throws, so callers must handle a null
        // result.
        return bb;
    }



    @Override
    public boolean findIDCard(NfcAdapter.ReaderCallback nfcCallBack) {

        this.nfcCallBack = nfcCallBack;
        this.lastCallBack = nfcCallBack;

        try {
            // The method returns true as soon as detection has been started, not when a card is
            // found; the outcome arrives only through this callback.
            ServiceManager.getInstence().getCard().openIDCardAndDetect(60 * 1000, new IdCardCallback() {
                @Override
                public void onError(int i, String s) {
                    Logger.debug(TAG, "身份证寻卡失败");
                    try {
                        // On a failed search the card is removed; an exception from that removal
                        // is only printed.
                        ServiceManager.getInstence().getCard().removeCard();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSuccess(int i) {
                    Logger.debug(TAG, "身份证寻卡成功");
                    if (JBPosNFC.this.nfcCallBack != null) {
                        // No Tag object is passed, so the receiver must not rely on its argument.
                        JBPosNFC.this.nfcCallBack.onTagDiscovered(null);
                    }
                    // Cleared so that a later success fires nothing until findIDCard stores a
                    // callback again.
                    JBPosNFC.this.nfcCallBack = null;
                }
            });
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

    }

    @Override
    public void stopFindIDCard() {
    }

    @Override
    public String getDeviceId(Context context) {
        return DeviceInfo.getDeviceId(context);
    }

    @Override
    public boolean findICCard() {
        // This reuses the callback passed to the last ID search, kept even after that search
        // succeeded.
        return findIDCard(lastCallBack);
    }

    @Override
    public void stopFindICCard() {
        stopFindIDCard();
    }

    @Override
    public  void icCardPowerOff(){
        Bundle ext = new Bundle();
        String mIsPiccSeleted = "h";
        ext.putString("picccard-mode", mIsPiccSeleted);
        // The extras Bundle carries the mode value under the key picccard-mode; the result of
        // removeCard is ignored.
        mPosCardManager.removeCard(ext);
    }
    @Override
    public  boolean icCardPowerOn(){
        int  pwrOff;
        pwrOff =mPosCardManager.resetCard();
        // Power-on counts as successful only when resetCard returns 0; any other code gives false.
        if(pwrOff ==0x0000){
            return true;
        }
        return false;
    }

    @Override

    public   byte[] icCardTransmitApdu(byte[] responseApdu){
        PosByteArray recvBuffer;
        PosByteArray recvApduLen;
        byte[] resu = null;
        try {
            // If init has not run, nothing is sent and the method returns null.
            if(mPosCardManager!= null) {
                recvBuffer = new PosByteArray();
                recvApduLen = new PosByteArray();
                mPosCardManager.transmitApduToCard(responseApdu, 0 + responseApdu.length, recvBuffer, recvApduLen);
                if (recvBuffer.buffer != null) {
                    // The data part and the recvApduLen part are joined in that order; for example
                    // 5 and 2 bytes give a 7-byte result.
                    resu = new byte[recvBuffer.buffer.length + recvApduLen.buffer.length];
                    System.arraycopy(recvBuffer.buffer, 0, resu, 0, recvBuffer.buffer.length);
                    System.arraycopy(recvApduLen.buffer, 0, resu, recvBuffer.buffer.length, recvApduLen.buffer.length);

                } else {
                    // With no data part, only the bytes of recvApduLen are returned.
                    resu = recvApduLen.buffer;
                }
                DriverConfig.logMessage(HexUtils.toHexString(resu, 0, 0, resu.length));
            }
            } catch(Exception e){
                // After an exception, resu is logged if it was already built and is returned as it
                // stands, possibly null.
                DriverConfig.logMessage(e.getMessage());
                if (resu != null) {
                    DriverConfig.logMessage(HexUtils.toHexString(resu, 0, 0, resu.length));
                }
                e.printStackTrace();
            }
        return resu;
    }
}
