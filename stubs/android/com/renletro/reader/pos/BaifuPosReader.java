/* Stand-in for the Baifu POS terminal's card adapter (a device whose SDK is not to be had). */
package com.renletro.reader.pos;

public class BaifuPosReader extends AbsentPosReader {
    /** This machine is no Baifu terminal. */
    public static boolean isBaifuPos() { return false; }
}
