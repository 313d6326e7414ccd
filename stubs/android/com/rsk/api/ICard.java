/*
 * Stand-in for the GT handheld's ID-card module API (com.rsk.api, served by no registry). The
 * module is a device: here it is powered but no card and no SAM ever answer, so reads return a
 * non-zero "no card" code, as the module does with nothing on it.
 */
package com.rsk.api;

public class ICard {
    private static final int NO_CARD = -1;
    private static boolean sOpen;

    public static int Open() { sOpen = true; return 0; }

    public static int Close() { sOpen = false; return 0; }

    public static int ReadSAM(String[] sam) { return sOpen ? NO_CARD : -2; }

    public static int ReadAll(ICardInfo info) { return sOpen ? NO_CARD : -2; }
}
