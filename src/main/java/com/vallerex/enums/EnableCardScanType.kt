package com.vallerex.enums

/**
 * The kinds of card a scan looks for, as Constant.enableCardScanType lists them.
 */
enum class EnableCardScanType {
    CARD_SB,
    CARD_LCT,
    CARD_BANK,
    CARD_CMCC_SIM
}
