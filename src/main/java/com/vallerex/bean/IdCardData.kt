package com.vallerex.bean

import android.graphics.Bitmap

/**
 * One ID card read: type is StatusCode.CARD_IDCARD or CARD_IDCARD_FOREIGN; dates are yyyyMMdd.
 */
class IdCardData(
    var bitmap: Bitmap? = null,
    var id: String = "",
    var type: Int = 0,
    var name: String = "",
    var nameChinese: String = "",
    var nameEnglish: String = "",
    var nationlity: String = "",
    var nation: String = "",
    var address: String = "",
    var issue: String = "",
    var sex: String = "",
    var birthday: String = "",
    var startDate: String = "",
    var endDate: String = "",
)
