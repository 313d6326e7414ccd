/*
 * Runs WebSocketManager against a MockWebServer that upgrades every request to a socket, records
 * each text message with its request path, and closes slowly when asked to close. The first test
 * connects to one store, switches to another, and checks that the manager still reports Connected
 * after the old socket's delayed close completes. The second uses a server that never upgrades and
 * reads the manager's log lines to check that the reconnect wait grows from 5000ms to 10000ms.
 */
package com.dalsalia.network

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class WebSocketManagerTest {
    /**
     * Written from the server's socket threads and read by the test thread, which is why a
     * copy-on-write list holds the messages.
     */
    private val messages = CopyOnWriteArrayList<String>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    messages += "${request.path} $text"
                }

                // The old store's socket is closed slowly, after the new one is open.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // The 500 ms delay makes the old socket's close finish after the new store's
                    // socket is open, which is the race under test.
                    Thread.sleep(500)
                    webSocket.close(code, reason)
                }

                override fun onOpen(webSocket: WebSocket, response: Response) {}
            })
        }
    }

    @After
    fun stop() = server.shutdown()

    private fun waitFor(ms: Long = 5000, what: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!what() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(what())
    }

    @Test
    fun switchingStoreKeepsTheNewConnectionWhenTheOldOneClosesLate() {
        val manager = WebSocketManager(server.url("/api/frontend/").toString())
        manager.connect("S1")
        waitFor { manager.connectionState.value == ConnectionState.Connected }
        manager.connect("S2")
        waitFor { messages.any { it.startsWith("/api/frontend/stores/S2/ws") && it.contains("DeviceInfo") } }
        // Leaves time for the old socket's 500 ms delayed close to complete before the state is
        // checked.
        Thread.sleep(1000)
        assertEquals(ConnectionState.Connected, manager.connectionState.value)
        manager.disconnectPermanently()
    }

    @Test
    fun aSocketThatKeepsFailingWaitsLongerEachTime() {
        val refusing = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                // A plain response with no upgrade, so every connection attempt fails.
                override fun dispatch(request: RecordedRequest) = MockResponse()
            }
        }
        val manager = WebSocketManager(refusing.url("/api/frontend/").toString())
        fun waits() = ShadowLog.getLogsForTag("WebSocket").map { it.msg }.filter { it.startsWith("Scheduling reconnect") }
        manager.connect("S1")
        // 9000 ms covers the first 5000 ms wait plus the attempts around it. The second reconnect
        // is logged when it is scheduled, before its 10000 ms wait.
        waitFor(9000) { waits().size >= 2 }
        assertEquals(listOf("in 5000ms (attempt 1)", "in 10000ms (attempt 2)"), waits().take(2).map { it.substringAfter("reconnect ") })
        manager.disconnectPermanently()
        refusing.shutdown()
    }
}
