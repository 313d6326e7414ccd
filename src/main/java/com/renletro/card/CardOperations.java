package com.renletro.card;

/** A card in a reader slot: power it and pass APDUs to it. */
public interface CardOperations {
    boolean cardPowerOn();

    void cardPowerOff();

    byte[] transmitCard(byte[] apdu);
}
