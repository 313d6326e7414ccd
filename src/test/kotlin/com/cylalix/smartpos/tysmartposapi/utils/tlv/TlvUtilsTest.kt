/*
 * Packs tag, length and value as hex and parses such strings back into a list or a tag-keyed map.
 */
package com.cylalix.smartpos.tysmartposapi.utils.tlv

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class TlvUtilsTest {
    @Test
    fun valuesArePackedWithTheirLengthFormAndParsedBack() {
        assertEquals("9F0206000000001000", TlvUtils.packet("9F02", "000000001000"))
        // The odd-length value is left-padded to 0ABC, two bytes.
        assertEquals("5A020ABC", TlvUtils.packet("5A", "ABC"))
        val long = "11".repeat(200)
        // 200 bytes exceed 127, so the length takes the long form 81 C8: one length byte follows,
        // and 0xC8 is 200.
        assertEquals("DF0181C8$long", TlvUtils.packet("DF01", ByteArray(200) { 0x11 }))

        val list = TlvUtils.builderTlvList("9F0206000000001000DF0181C8$long")
        assertEquals(listOf("9F02" to 6, "DF01" to 200), list.map { it.tag to it.length })
        assertEquals("000000001000", list[0].value)
        assertArrayEquals(byteArrayOf(0x12, 0x34), TlvUtils.builderTlvMap("5F2A021234")[0x5F2A])
    }

    @Test(expected = StringIndexOutOfBoundsException::class)
    fun aValueCutShortIsRefused() {
        // Length 06 promises six bytes, but only three follow.
        TlvUtils.builderTlvList("9F0206000000")
    }
}
