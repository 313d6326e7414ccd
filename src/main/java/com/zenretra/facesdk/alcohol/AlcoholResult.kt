/*
 * A frame type plus an optional integer reading, handed to IAlcoholCallBack.onReadResult. equals
 * and hashCode are overridden so that the byte array is compared by content rather than by
 * reference, which keeps the two methods consistent.
 */
package com.zenretra.facesdk.alcohol

data class AlcoholResult(
    /**
     * 返回结果类型
     */
    val type: Int? = null,

    val date: ByteArray? = null,
    /**
     * 返回吹气测量结果
     */
    val result: Int? = null
) {

    // 按内容比较字节数组
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AlcoholResult

        if (type != other.type) return false
        if (date != null) {
            if (other.date == null) return false
            if (!date.contentEquals(other.date)) return false
        } else if (other.date != null) return false
        if (result != other.result) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the fields with multiplier 31 and treats each null as 0, matching equals, which
        // counts two null arrays as equal.
        var hash = type ?: 0
        hash = 31 * hash + (date?.contentHashCode() ?: 0)
        hash = 31 * hash + (result ?: 0)
        return hash
    }
}
