/* Stand-in for the BaseWin POS SDK's byte holder: the buffer a card call fills in. */
package com.pos.sdk.utils;

public class PosByteArray {
    public byte[] buffer;
}
