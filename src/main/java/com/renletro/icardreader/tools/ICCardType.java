package com.renletro.icardreader.tools;

/**
 * The reader's card slots, in the order of the slot byte sent with power and APDU commands.
 */
public enum ICCardType {
    ICC_SLOT, SIM_SLOT, NFC_SLOT, NFC_ID_SLOT
}
