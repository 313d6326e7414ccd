/*
 * Stand-in for the BaseWin POS SDK's contact-card manager (a device): no card slot here, so
 * nothing is ever answered.
 */
package com.pos.sdk.card;

import com.pos.sdk.utils.PosByteArray;

public class PosCardManager {
    public int removeCard(android.os.Bundle ext) { return -1; }

    public int resetCard() { return -1; }

    public int transmitApduToCard(byte[] apdu, int length, PosByteArray response, PosByteArray sw) { return -1; }
}
