/*
 * Checks ReaderAuthorizer against a channel that keeps each sent packet's command byte and never
 * answers: onAuthorize must send exactly one command, 0xC1, and then return -10009.
 */
package com.renletro.auth

import com.renletro.channel.Channel
import com.renletro.packet.ApduPacket
import com.renletro.protocol.AuthResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReaderAuthorizerTest {
    @Test
    fun theAuthRequestGoesOutOnTheReadersChannelAndAReaderThatAnswersNothingIsRefused() {
        val sent = mutableListOf<Byte>()
        val silentReader = object : Channel {
            override fun send(packet: ApduPacket) { sent += packet.command }
            // A null from receive plays a reader that answers nothing.
            override fun receive(): ApduPacket? = null
        }
        val result = ReaderAuthorizer(ReaderConfig(), null).onAuthorize(silentReader, AuthResult())
        assertEquals(listOf(0xC1.toByte()), sent)
        assertEquals(-10009, result)
    }
}
