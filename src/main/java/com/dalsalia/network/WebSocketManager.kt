/*
 * Keeps one OkHttp WebSocket open to a per-store endpoint, publishes its connection state and
 * measured round-trip latency as StateFlows, and hands server commands to a CommandListener. Each
 * connect() first tears down the previous socket through disconnect(), and every listener callback
 * ignores events from a socket that is no longer the current one. On open it sends a device-info
 * message and starts a JSON ping loop. On close or failure it schedules a reconnect with
 * exponential back-off capped at 60 seconds. Ping and reconnect coroutines share one IO scope, and
 * cleanup() cancels that scope for good.
 */
package com.dalsalia.network

import android.os.Build
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

class WebSocketManager(baseUrl: String) {
    @Volatile
    private var baseUrl: String = baseUrl
    /**
     * The current socket; callbacks compare their own socket against this by identity to decide
     * whether they still speak for the connection.
     */
    private var webSocket: WebSocket? = null
    private var reconnectJob: Job? = null
    private var pingJob: Job? = null
    /**
     * Exponent of the reconnect back-off; disconnect(), onOpen and reconnectNow() reset it to
     * zero.
     */
    private var reconnectAttempts = 0

    /**
     * SupervisorJob keeps a failing ping loop from cancelling a pending reconnect job, and the
     * reverse.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // State
    private val _connectionState = MutableStateFlow(ConnectionState.Disconnected)
    val connectionState: StateFlow<ConnectionState> = _connectionState

    /**
     * Round-trip time in milliseconds; stays 0.0 until the first pong arrives.
     */
    private val _latency = MutableStateFlow(0.0)
    val latency: StateFlow<Double> = _latency

    private var commandListener: CommandListener? = null

    // Ping/pong
    private var pingIntervalMs: Long = 10000
    /**
     * Written by sendPing(); only the send time of the most recent ping is kept.
     */
    private var lastPingNanoTime: Long = 0

    // Reconnection
    private val maxReconnectDelay = 60000L

    // Store ID
    private var storeId: String? = null
    
    // Device mode and station reported to the server
    private var deviceMode: String = ""
    private var stationId: Int? = null
    @Volatile
    private var pendingRecordingCountProvider: (() -> Int)? = null

    /**
     * These OkHttp-level pings every 10 s are separate from the JSON pings that feed the latency
     * flow.
     */
    private var client: OkHttpClient? = OkHttpClient.Builder()
        .pingInterval(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    fun setCommandListener(listener: CommandListener?) {
        commandListener = listener
    }
    
    /**
     * Omitting stationId clears any earlier station to null rather than keeping it.
     */
    fun updateDeviceMode(mode: String, stationId: Int? = null) {
        deviceMode = mode
        this.stationId = stationId
        // Resend device info if connected
        if (_connectionState.value == ConnectionState.Connected) {
            sendDeviceInfo()
        }
    }

    fun setPendingRecordingCountProvider(provider: () -> Int) {
        pendingRecordingCountProvider = provider
    }

    fun refreshDeviceInfo() {
        if (_connectionState.value == ConnectionState.Connected) {
            sendDeviceInfo()
        }
    }

    /**
     * Clearing storeId stops any retry against the old server; the caller must call connect()
     * again afterwards.
     */
    fun setBaseUrl(newBaseUrl: String) {
        if (newBaseUrl == baseUrl) return
        baseUrl = newBaseUrl
        disconnectPermanently()
    }

    fun connect(storeId: String) {
        // Calling again for the same store while connected is a no-op.
        if (webSocket != null && this.storeId == storeId && _connectionState.value == ConnectionState.Connected) {
            return
        }

        this.storeId = storeId
        // disconnect() starts the back-off afresh; a reconnect keeps counting its attempts.
        val attempts = reconnectAttempts
        disconnect()
        reconnectAttempts = attempts

        // The path is appended by plain concatenation, so baseUrl needs a trailing slash: a base
        // ending in api/ and store 7 give api/stores/7/ws.
        val request = Request.Builder()
            .url("${baseUrl}stores/${storeId}/ws")
            .build()

        // With a null client, webSocket stays null and every send becomes a no-op.
        synchronized(this) {
            webSocket = client?.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    Log.d(TAG, "Connected")
                    _connectionState.value = ConnectionState.Connected
                    reconnectAttempts = 0
                    sendDeviceInfo()
                    startPing()
                    // A reconnect timer still pending from an earlier failure is no longer needed
                    // once the socket is open.
                    reconnectJob?.cancel()
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    Log.d(TAG, "Message: $text")
                    handleMessage(text)
                }

                // Binary frames are only logged, never dispatched.
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    Log.d(TAG, "Message: ${bytes.hex()}")
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    Log.d(TAG, "Closing: $code $reason")
                    // A socket that connect() or disconnect() already replaced no longer speaks for
                    // the connection.
                    if (webSocket !== this@WebSocketManager.webSocket) return
                    _connectionState.value = ConnectionState.Disconnected
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    Log.d(TAG, "Closed: $code $reason")
                    if (webSocket !== this@WebSocketManager.webSocket) return
                    _connectionState.value = ConnectionState.Disconnected
                    scheduleReconnect()
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    Log.e(TAG, "Failure", t)
                    // Checked under the lock so a failure racing with connect() assigning the new
                    // socket is judged against a settled value.
                    if (synchronized(this@WebSocketManager) { webSocket !== this@WebSocketManager.webSocket }) return
                    _connectionState.value = ConnectionState.Disconnected
                    scheduleReconnect()
                }
            })
        }
    }

    /**
     * Lowercase "type" carries transport pings and pongs, while capitalised "Type" marks commands.
     * Malformed JSON is caught and logged, so one bad frame never breaks the socket.
     */
    private fun handleMessage(text: String) {
        try {
            val json = JSONObject(text)
            val type = json.optString("type")

            when (type) {
                "ping" -> {
                    // The server's own timestamp is echoed back unchanged, so the server can time
                    // the round trip itself.
                    val time = json.optLong("time")
                    val pong = JSONObject().apply {
                        put("type", "pong")
                        put("time", time)
                    }
                    webSocket?.send(pong.toString())
                    return
                }
                "pong" -> {
                    // For example, a pong arriving 25,000,000 ns after the last ping sets latency
                    // to 25.0 ms.
                    val elapsedNano = System.nanoTime() - lastPingNanoTime
                    val latencyMs = elapsedNano / 1_000_000.0
                    _latency.value = latencyMs
                    return
                }
            }

            // Handle command
            val cmdType = json.optString("Type")
            // optString returns an empty string when Type is absent, so frames that are neither
            // pings nor commands are dropped.
            if (cmdType.isNotEmpty()) {
                val content = json.optString("Content", "")
                val id = json.optString("Id", "")

                Log.d(TAG, "Received command: type=$cmdType, id=$id")
                commandListener?.onCommand(cmdType, content, id)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error handling message", e)
        }
    }

    /**
     * The reply carries the command Id plus every entry of data; a key named "Id" in data
     * overwrites it.
     */
    fun sendResponse(commandId: String, data: Map<String, Any>) {
        val json = JSONObject().apply {
            put("Id", commandId)
            data.forEach { (key, value) ->
                put(key, value)
            }
        }
        // When no socket is open the reply is dropped silently.
        webSocket?.send(json.toString())
    }

    fun sendBinary(data: ByteArray) {
        webSocket?.send(ByteString.of(*data))
    }

    /**
     * Restarting the loop makes a new interval take effect at once instead of after the current
     * delay.
     */
    fun setPingInterval(intervalMs: Long) {
        pingIntervalMs = intervalMs
        if (_connectionState.value == ConnectionState.Connected) {
            startPing()
        }
    }

    /**
     * Cancelling first ensures that only one loop runs. The loop ends by itself once the state
     * leaves Connected.
     */
    private fun startPing() {
        pingJob?.cancel()
        pingJob = scope.launch {
            // Send first ping immediately, then repeat while connected
            sendPing()
            while (isActive && _connectionState.value == ConnectionState.Connected) {
                delay(pingIntervalMs)
                sendPing()
            }
        }
    }

    private fun sendPing() {
        lastPingNanoTime = System.nanoTime()
        val msg = JSONObject().apply {
            put("type", "ping")
            put("time", System.currentTimeMillis())
        }
        webSocket?.send(msg.toString())
    }

    private fun scheduleReconnect() {
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            // The delay is 5000·2^attempts, capped at 60000 ms: attempts 0 to 3 give 5, 10, 20 and
            // 40 s, and attempt 4 would give 80 s, capped to 60 s. Once the cap is hit the counter
            // stops growing, so the shift stays small.
            val delayMs = minOf(5000L * (1 shl reconnectAttempts), maxReconnectDelay)
            Log.d(TAG, "Scheduling reconnect in ${delayMs}ms (attempt ${reconnectAttempts + 1})")
            if (delayMs < maxReconnectDelay) reconnectAttempts++
            delay(delayMs)
            // A null storeId, left by disconnectPermanently(), makes the timer end without
            // connecting.
            storeId?.let { connect(it) }
        }
    }

    fun disconnect() {
        pingJob?.cancel()
        reconnectJob?.cancel()
        reconnectAttempts = 0
        // Code 1000 is a normal closure. Nulling the field right after means the closing socket's
        // later onClosing and onClosed callbacks fail the identity check and schedule no
        // reconnect.
        webSocket?.close(1000, "Manual disconnect")
        webSocket = null
        _connectionState.value = ConnectionState.Disconnected
    }

    fun disconnectPermanently() {
        storeId = null
        disconnect()
    }

    fun sendMessage(message: String) {
        webSocket?.send(message)
    }

    /**
     * Built fresh on every send; a thrown provider or JSON error is logged and the message
     * skipped.
     */
    private fun sendDeviceInfo() {
        try {
            val json = JSONObject().apply {
                put("Type", "DeviceInfo")
                put("VersionName", "1.0")
                put("GitHash", "58b8695")
                put("AndroidVersion", Build.VERSION.RELEASE)
                put("AndroidSDK", Build.VERSION.SDK_INT)
                // Android lists SUPPORTED_ABIS in order of preference, so the first entry is the
                // device's primary ABI.
                put("CPUArch", if (Build.SUPPORTED_ABIS.isNotEmpty()) Build.SUPPORTED_ABIS[0] else "unknown")
                put("Manufacturer", Build.MANUFACTURER)
                // DeviceMode is left out rather than sent empty.
                if (deviceMode.isNotEmpty()) {
                    put("DeviceMode", deviceMode)
                }
                stationId?.let { put("StationId", it) }
                put("PendingRecordingCount", pendingRecordingCountProvider?.invoke() ?: 0)
            }
            webSocket?.send(json.toString())
            Log.d(TAG, "Sent device info: $json")
        } catch (e: Exception) {
            Log.e(TAG, "Error sending device info", e)
        }
    }

    /**
     * Skips any back-off wait and retries at once with a fresh counter; does nothing when no store
     * is set.
     */
    fun reconnectNow() {
        reconnectJob?.cancel()
        reconnectAttempts = 0
        storeId?.let { connect(it) }
    }

    /**
     * Once the scope is cancelled, no ping or reconnect coroutine can be launched, so this manager
     * is not reused afterwards.
     */
    fun cleanup() {
        disconnect()
        scope.cancel()
    }

    companion object {
        private const val TAG = "WebSocket"
    }
}
