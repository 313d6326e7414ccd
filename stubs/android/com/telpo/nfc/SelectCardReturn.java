/* Stand-in for the Telpo NFC module's card-selection result. */
package com.telpo.nfc;

public class SelectCardReturn {
    private final CardTypeEnum cardType;

    public SelectCardReturn(CardTypeEnum cardType) { this.cardType = cardType; }

    public CardTypeEnum getCardType() { return cardType; }
}
