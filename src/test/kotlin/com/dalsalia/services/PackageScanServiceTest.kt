/*
 * Tests scanWithPolling, which creates a scan on the station's scan endpoint and then polls the
 * record that was returned. answer installs a dispatcher that returns the creation reply, then the
 * given statuses one per poll, repeating the last status once they run out. A single "processing"
 * status therefore keeps every poll unfinished. The cases cover success after queued and
 * processing, a failed status, a timeout, and a rejected creation whose per-language messages
 * reach the caller.
 */
package com.dalsalia.services

import com.dalsalia.network.createApiService
import kotlinx.coroutines.test.runTest
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PackageScanServiceTest {
    private val server = MockWebServer()
    private val service = PackageScanService(createApiService(server.url("/api/frontend/").toString()))

    @After
    fun stop() = server.shutdown()

    /** The scan is created as record 9; each status poll answers with the next of [statuses]. */
    private fun answer(created: String, vararg statuses: String) {
        // Shared by the dispatcher across polls and clamped by minOf. With three statuses, the
        // fourth and every later poll get the third again.
        var poll = 0
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/api/frontend/stores/S1/stations/2/scan" -> MockResponse().setBody(created)
                "/api/frontend/stores/S1/stations/2/scan/9" ->
                    MockResponse().setBody(statuses[minOf(poll++, statuses.size - 1)])
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    private fun status(status: String, result: String = "") =
        """{"Success":true,"Status":"$status","Result":"$result","Message":""}"""

    @Test
    fun parcelFoundAfterQueueAndProcessing() = runTest {
        answer("""{"Success":true,"RecordId":9}""", status("queued"), status("processing"), status("completed", "Shelf 3"))
        assertEquals(ScanResult.Success("Shelf 3"), service.scanWithPolling("S1", 2, "P1"))
    }

    @Test
    fun parcelNotFoundIsTheServersFailure() = runTest {
        answer("""{"Success":true,"RecordId":9}""", status("failed", "No such parcel"))
        assertEquals(ScanResult.RemoteError("No such parcel"), service.scanWithPolling("S1", 2, "P9"))
    }

    @Test
    fun endlessProcessingTimesOutAndRejectedScanCarriesTheServersMessages() = runTest {
        answer("""{"Success":true,"RecordId":9}""", status("processing"))
        // With "processing" repeated for every poll, only the service's own limit ends the
        // polling.
        assertEquals(ScanResult.LocalError(ScanErrorKind.TIMEOUT), service.scanWithPolling("S1", 2, "P1"))

        // A reply with Success false and per-language Messages comes back as a ValidationError
        // whose en field holds the English text.
        answer("""{"Success":false,"Messages":{"Sc":"无效","Tc":"無效","En":"Invalid"}}""")
        val rejected = service.scanWithPolling("S1", 2, "bad") as ScanResult.ValidationError
        assertEquals("Invalid", rejected.messages.en)
    }
}
