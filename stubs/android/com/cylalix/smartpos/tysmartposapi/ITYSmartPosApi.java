/*
 * Stand-in for the Tianyu P30 terminal's smart-POS API (a device): there is no RF module here, so
 * no card is ever found and every exchange fails.
 */
package com.cylalix.smartpos.tysmartposapi;

import android.content.Context;

public class ITYSmartPosApi {
    public static ITYSmartPosApi get(Context context) { return new ITYSmartPosApi(); }

    public void setLogLevel(int level) {
    }

    public int startSearchCard(boolean contactless, boolean contact, boolean magnetic, int timeoutSeconds) { return -1; }

    public void stopSearchCard() {
    }

    public OperationResult transmitRF(byte[] apdu) { return new OperationResult(-1, null); }
}
