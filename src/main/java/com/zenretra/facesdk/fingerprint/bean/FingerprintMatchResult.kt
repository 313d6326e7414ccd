package com.zenretra.facesdk.fingerprint.bean

/**
 * 指纹比较结果
 */
data class FingerprintMatchResult(
    val score: Int = -1,
    val fingerprintKey: String? = null,
    val fingerprint: ByteArray? = null
)
