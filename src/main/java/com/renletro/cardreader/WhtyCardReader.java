/*
 * Implements the POS reader interface on a smart POS API for ID card detection and RF exchange
 * only; the contact IC methods return false, an empty array or nothing. findIDCard makes at most
 * two search attempts on a background thread and signals the callback when one reports a card.
 * stopFindIDCard interrupts that thread and stops the search.
 */
package com.renletro.cardreader;

import android.content.Context;
import android.nfc.NfcAdapter;

import com.renletro.auth.DeviceInfo;
import com.renletro.auth.Logger;
import com.renletro.util.HexUtils;
import com.renletro.reader.pos.IPOSCardReader;
import com.cylalix.smartpos.tysmartposapi.ITYSmartPosApi;
import com.cylalix.smartpos.tysmartposapi.OperationResult;

public class WhtyCardReader implements IPOSCardReader {

    public ITYSmartPosApi sdk;
    public NfcAdapter.ReaderCallback idCallback;
    public Thread searchThread;

    /**
     * The API instance is obtained from the application context, not from the caller's context.
     */
    public WhtyCardReader(Context context) {
        sdk = ITYSmartPosApi.get(context.getApplicationContext());
        sdk.setLogLevel(5);
    }

    @Override
    public void init() {

    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean findICCard() {
        return false;
    }

    @Override
    public void icCardPowerOff() {

    }

    @Override
    public boolean icCardPowerOn() {
        return false;
    }

    @Override
    public byte[] icCardTransmitApdu(byte[] bytes) {
        return new byte[0];
    }

    @Override
    public void stopFindICCard() {

    }

    @Override
    public boolean findIDCard(NfcAdapter.ReaderCallback callback) {
        idCallback = callback;
        searchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Any search left running is stopped first, followed by a 50 ms pause before the
                // first attempt.
                sdk.stopSearchCard();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {
                    // Restoring the interrupt flag lets the loop condition see it and skip further
                    // attempts.
                    Thread.currentThread().interrupt();
                }
                for (int j=0;j<2 && !Thread.currentThread().isInterrupted();j++) {
                    int acard = sdk.startSearchCard(true, true, true, 60);
                    Logger.info("TYPosCardReader", "startSearchCard res:" + acard);
                    // A result of 0x20 is taken as a found card and ends the loop; any other
                    // result stops the search and retries once after 50 ms.
                    if (acard == 0x20) {
                        idCallback.onTagDiscovered(null);
                        break;
                    }
                    sdk.stopSearchCard();
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        });
        searchThread.start();
        return true;
    }

    @Override
    public void stopFindIDCard() {
        Thread thread = searchThread;
        if (thread != null) {
            thread.interrupt();
        }
        sdk.stopSearchCard();
    }

    @Override
    public byte[] transceive(byte[] data) {
        OperationResult operationResult = sdk.transmitRF(data);
        if(operationResult.getStatusCode() == 0) {
            // A zero status code means success, and the hex text is decoded with 00 appended; any
            // other status returns null.
            return HexUtils.hexToBytes(operationResult.getData() + "00");
        } else {
            return null;
        }
    }

    @Override
    public String getDeviceId(Context context) {
        return DeviceInfo.getDeviceId(context);
    }
}
