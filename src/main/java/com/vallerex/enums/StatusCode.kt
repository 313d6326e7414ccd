package com.vallerex.enums

/**
 * Result and card-type codes of the card-reading SDK.
 */
enum class StatusCode(val code: Int, val msg: String) {
    ININ_OK(0, "init ok"),
    USB_NODEVICE_CODE(-1001, "no reader on USB"),
    CARD_IDCARD(1, "ID card"),
    CARD_IDCARD_FOREIGN(3, "foreigner's permanent residence card"),
}
