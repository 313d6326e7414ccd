package com.vallerex.enums

/** How the card reader is attached. */
enum class ReadCardType {
    USB, SAM_USB, UART_CK, NFC
}
