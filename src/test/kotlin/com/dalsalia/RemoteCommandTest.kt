/*
 * Plays the server side of the kiosk's websocket. The listener keeps each opened socket and each
 * JSON message received, and ask sends a command and waits for the reply carrying its Id. Once the
 * drinks group is chosen, each known command is checked in turn, and an unknown type must be
 * answered with Success false and a message naming it.
 */
package com.dalsalia

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList

class RemoteCommandTest : KioskHarness() {
    private val opened = CopyOnWriteArrayList<WebSocket>()
    private val received = CopyOnWriteArrayList<JSONObject>()
    private var nextId = 0

    /**
     * Ids run c1, c2 and so on for each test instance, so each reply is matched to its own
     * request. The command goes over the most recently opened socket, and opened.last() throws if
     * none has opened yet.
     */
    private fun ask(type: String, content: String = ""): JSONObject {
        val id = "c${++nextId}"
        opened.last().send(JSONObject().put("Type", type).put("Content", content).put("Id", id).toString())
        waitUntil { received.any { it.optString("Id") == id } }
        return received.first { it.optString("Id") == id }
    }

    private fun deviceInfos() = received.count { it.optString("Type") == "DeviceInfo" }

    @Test
    fun eachCommandRunsItsFunctionAndAnUnknownOneIsAnsweredAsUnknown() {
        groupsReply = drinksGroup()
        socket = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { opened += webSocket }
            override fun onMessage(webSocket: WebSocket, text: String) { received += JSONObject(text) }
            // Closing with the server's own code and reason completes the close handshake from
            // this side.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, reason) }
        }
        launch()
        bind()
        clickAll("Vending: Drinks")
        // The kiosk tells the server its new mode once the group is stored.
        waitUntil { received.any { it.optString("DeviceMode") == "vending" } }

        assertEquals("SIM-001", ask("getConfig").getJSONObject("Result").getString("deviceId"))
        assertTrue(ask("setConfig", """{"volume":3}""").getBoolean("Success"))
        assertEquals("up-to-date", ask("systemUpgrade").getString("Result"))
        assertTrue(ask("settle").getJSONObject("Result").has("DeductCount"))
        // Counts the DeviceInfo messages before the refresh, so the wait below needs a new message
        // rather than an earlier push.
        val infos = deviceInfos()
        assertTrue(ask("refreshDeviceInfo").getBoolean("Success"))
        waitUntil { deviceInfos() > infos }
        assertTrue(ask("reconnectNow").getBoolean("Success"))

        val unknown = ask("formatDisk")
        assertFalse(unknown.getBoolean("Success"))
        assertEquals("Unknown command: formatDisk", unknown.getString("Message"))
    }
}
