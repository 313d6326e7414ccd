package com.zenretra.facesdk.icidconnection.iccard

/**
 * 读卡结果：卡号，原始数据，卡类型（读卡方式的类型码，0 为未知）
 */
data class ReadCardResult(
    val cardNumber: String,
    val rawData: ByteArray? = null,
    val cardType: Int = 0
)
