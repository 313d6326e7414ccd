package com.renletro.icardreader.model;

/**
 * A SIM/IC card read: retCode is one of the RES_CARD_* codes, with the card type and ICCID on
 * success.
 */
public class ICCardInfo {
    public static final String RES_CARD_SUCCESS = "0";
    public static final String RES_CARD_FAILED = "-1";
    public static final String RES_CARD_NO_DERVICE = "-2";

    public String retCode = RES_CARD_FAILED;
    public String CARDTYPE;
    public String ICCID;
}
