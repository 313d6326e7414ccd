/*
 * Packs a card number held in a Long into a big-endian byte array whose length depends on the
 * Wiegand type constant, returning null when the number is null.
 */
package com.zenretra.face.basesystem.wiegand

object WiegandUtils {

    /**
     * Long 转大端字节数组，data 为 null 或出错时返回 null
     */
    fun longToBytesBig(data: Long?, wiegandType: Int): ByteArray? {
        return data?.let { it ->
            try {
                // Type 37 gives 5 bytes, 26 gives 3, and every other value, including 32 and 34,
                // gives 4. Only the low 8 bits per byte are kept, so 0x12345678 as type 26 gives
                // 34 56 78.
                when (wiegandType) {
                    IWiegand.WIEGAND_TYPE_37 -> {
                        ByteArray(5).apply {
                            this[4] = (it and 0xFF).toByte()
                            this[3] = (it shr 8 and 0xFF).toByte()
                            this[2] = (it shr 16 and 0xFF).toByte()
                            this[1] = (it shr 24 and 0xFF).toByte()
                            this[0] = (it shr 32 and 0xFF).toByte()
                        }
                    }
                    IWiegand.WIEGAND_TYPE_26 -> {
                        ByteArray(3).apply {
                            this[2] = (it and 0xFF).toByte()
                            this[1] = (it shr 8 and 0xFF).toByte()
                            this[0] = (it shr 16 and 0xFF).toByte()
                        }
                    }
                    else -> {
                        ByteArray(4).apply {
                            this[3] = (it and 0xFF).toByte()
                            this[2] = (it shr 8 and 0xFF).toByte()
                            this[1] = (it shr 16 and 0xFF).toByte()
                            this[0] = (it shr 24 and 0xFF).toByte()
                        }
                    }
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
                // This return leaves longToBytesBig itself, not just the let block.
                return null
            }
        }
    }

}
