/*
 * Tests GateOpeningService through a real API client pointed at a MockWebServer, with a fake relay
 * in place of the door hardware. Replies are queued and answer calls in order, so each enqueue
 * must come before the call it answers. The send-code test checks that the retry time and the
 * channel are parsed and that a reply with a null CanRetryAt is read as a staff user. The gate
 * test checks the bearer token and that a failing relay turns a server success into an error.
 */
package com.dalsalia.services

import com.dalsalia.hardware.HardwareManager
import com.dalsalia.network.createApiService
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class GateOpeningServiceTest {
    private val server = MockWebServer()

    /** The door relay: succeeds unless told to fail, and counts the opens. */
    private class Relay(var works: Boolean = true) : HardwareManager {
        // Counts every openDoor call, failed ones included.
        var opened = 0
        override suspend fun openDoor(): Result<Unit> {
            opened++
            return if (works) Result.success(Unit) else Result.failure(IllegalStateException("relay"))
        }
        override suspend fun closeDoor() = Result.success(Unit)
        override fun isHardwareAvailable() = works
    }

    private val relay = Relay()
    /**
     * The service and the test share this Relay, so setting works changes what the next openGate
     * gets.
     */
    private val service = GateOpeningService(createApiService(server.url("/api/frontend/").toString()), relay)

    @After
    fun stop() = server.shutdown()

    @Test
    fun codeSendGivesTheRetryTimeAndAReplyWithoutOneIsAStaffUser() = runBlocking {
        server.enqueue(MockResponse().setBody(
            """{"Success":true,"Message":"","CanRetryAt":"2026-12-16T10:00:30Z","Channel":"sms","WhatsAppUnavailable":false,"VoiceCallLanguage":"zh"}"""))
        val sent = service.sendVerificationCode("S1", "852", "91234567") as SendCodeResult.Success
        // The expected value is the same timestamp parsed with an ISO-8601 offset pattern, as
        // epoch milliseconds.
        assertEquals(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").parse("2026-12-16T10:00:30Z")!!.time, sent.canRetryAt)
        assertEquals("sms", sent.channel)

        server.enqueue(MockResponse().setBody("""{"Success":true,"Message":"Staff","CanRetryAt":null}"""))
        assertEquals(SendCodeResult.StaffUser, service.sendVerificationCode("S1", "852", "98765432"))
        // takeRequest returns requests in the order they arrived, so this is the first send-code
        // call, the one for 91234567.
        val request = server.takeRequest()
        assertTrue(request.body.readUtf8().contains("\"Phone\":\"91234567\""))
    }

    @Test
    fun gateOpensWithTheRelayAndAFailedRelayIsAnError() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"Success":true,"Message":"","CloseAfterSeconds":5}"""))
        assertEquals(GateOpenResult.Success(5), service.openGate("S1", "tok"))
        assertEquals("Bearer tok", server.takeRequest().getHeader("Authorization"))
        assertEquals(1, relay.opened)

        relay.works = false
        server.enqueue(MockResponse().setBody("""{"Success":true,"Message":"","CloseAfterSeconds":null}"""))
        assertTrue(service.openGate("S1", "tok") is GateOpenResult.Error)
    }
}
