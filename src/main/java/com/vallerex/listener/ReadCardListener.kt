package com.vallerex.listener

import com.vallerex.bean.EPassportData
import com.vallerex.bean.IdCardData

/** What a running read reports: its state, an IC card, a raw found-card frame, an ID card or a passport. */
interface ReadCardListener {
    fun onReadCardState(type: Int, msg: String?)

    fun onReadICCardSuccess(ic: String?, type: Int)

    fun onAPDUFindCardSuccess(bytes: ByteArray?) {}

    fun onReadIDCardSuccess(idCardData: IdCardData?)

    fun onReadPassportSuccess(passportData: EPassportData) {}
}
