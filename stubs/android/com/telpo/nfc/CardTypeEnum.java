/* Stand-in for the Telpo NFC module's card kinds, as the reader compares them. */
package com.telpo.nfc;

public enum CardTypeEnum {
    ID_CARD, OTHER
}
