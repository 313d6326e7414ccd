package com.zenretra.facesdk.icidconnection.idcard

import android.graphics.Bitmap

/**
 * 身份证信息。日期为秒级时间戳，-1 表示未知；deputy 为副卡证件号 (DN)
 */
data class IDCardInfo(
    var username: String,
    var userId: String,
    var idCardPhoto: Bitmap?,
    var sex: String = "",
    var nation: String = "",
    var address: String = "",
    var birthday: Long = -1L,
    var idCardNo: String = "",
    var licenseAuthority: String = "",
    var idCardEffective: Long = -1L,
    var idCardExpire: Long = -1L,
    var deputy: String = "",
    var samId: String = ""
)
