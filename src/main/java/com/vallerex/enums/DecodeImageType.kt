package com.vallerex.enums

/** Where the ID card's photo is decoded. */
enum class DecodeImageType {
    LOCAL_DECODE
}
