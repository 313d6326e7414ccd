/*
 * Static entry points that hand setup, start and shutdown to the inherited mJni object. start
 * registers both callbacks and turns APDU mode off before starting. release stops first, then
 * closes the shared UsbCardReader, then disconnects and releases.
 */
package com.lorvevia.sdk;

import android.content.Context;

import valrilia.UsbCardReader;

public class EidSdk2 extends EidSdk{
    public static void release() {
        mJni.stop();
        if (UsbCardReader.instance == null) {
            // Double-checked creation under the class lock makes sure instance is not null for the
            // close call below, even if no reader was ever created.
            synchronized (UsbCardReader.class) {
                if (UsbCardReader.instance == null) {
                    UsbCardReader.instance = new UsbCardReader();
                }
            }
        }
        UsbCardReader.instance.close();
        mJni.disconnect();
        mJni.release();
    }

    public static boolean init(Context context, boolean originSamplingData, String info) {
       return mJni.init(context,originSamplingData,info);
    }

    public static boolean initUart(Context context, boolean originSamplingData, String path, String info, int baudrate) {
        return mJni.initUart(path, info, baudrate);
    }

    public static boolean start(CheckCardCB checkCardCB, IdcardStatusCB idcardStatusCB) {
        mJni.setCheckCardCB(checkCardCB);
        mJni.setIdcardStatusCB(idcardStatusCB);
        mJni.onApduMode(false);
        return mJni.start();
    }
}
