/*
 * Finds the gate controller on the local network and reports progress through onStatus.
 * scanForGate first asks the saved address through queryDeviceId. If that fails or answers with
 * another DeviceID, it probes each host of the Wi-Fi /24 subnet in batches and keeps the first
 * fitting answer.
 */
package com.dalsalia.utils

import android.content.Context
import android.net.wifi.WifiManager
import com.dalsalia.BuildConfig
import com.dalsalia.R
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Finds the LAN gate controller: the saved address first, else every host of this device's /24
 * subnet. A gate answers GET http://{ip}:{port}/sysparam with a GateSysParamResponse.
 */
class GateScanner(
    private val context: Context,
    private val port: Int = BuildConfig.GATE_PORT
) {
    private val gson = Gson()
    /**
     * A silent host costs roughly 0.5 s to connect plus up to 1 s to read.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(500, TimeUnit.MILLISECONDS)
        .readTimeout(1, TimeUnit.SECONDS)
        .build()

    suspend fun scanForGate(
        savedIp: String?,
        savedDeviceId: Int?,
        onStatus: (GateScanStatus) -> Unit
    ): GateScanResult = withContext(Dispatchers.IO) {
        onStatus(GateScanStatus.Checking)
        if (savedIp != null) {
            val id = queryDeviceId(savedIp)
            // Without a saved id any gate is accepted; with one, a different gate now on the saved
            // address leads to a full scan.
            if (id != null && (savedDeviceId == null || id == savedDeviceId)) {
                return@withContext GateScanResult.Found(GateInfo(savedIp, id))
            }
        }

        // WifiManager gives the address as a little-endian int; 0 means no address.
        @Suppress("DEPRECATION")
        val address = (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
            ?.connectionInfo?.ipAddress ?: 0
        if (address == 0) return@withContext GateScanResult.Error(R.string.error_cannot_get_local_ip)
        val octets = (0..3).map { (address shr (8 * it)) and 0xff }
        if (octets[0] == 0) return@withContext GateScanResult.Error(R.string.error_cannot_parse_network)
        val prefix = octets.take(3).joinToString(".")

        val hosts = (1..254).map { "$prefix.$it" }
        val scanned = AtomicInteger(0)
        val found = coroutineScope {
            // Each batch of 32 is awaited before the next starts, so at most 32 requests run at
            // once; 254 hosts make 8 batches, kept in host order.
            hosts.chunked(32).flatMap { batch ->
                batch.map { ip ->
                    async {
                        val id = queryDeviceId(ip)
                        // Called on IO threads, possibly at the same time; the atomic counter
                        // gives each probe a distinct count from 1 to 254.
                        onStatus(GateScanStatus.Scanning(scanned.incrementAndGet(), hosts.size))
                        id?.let { GateInfo(ip, it) }
                    }
                }.awaitAll()
            }.filterNotNull()
        }
        // Results are in host order, so the lowest matching address wins.
        val gate = found.firstOrNull { savedDeviceId == null || it.deviceId == savedDeviceId }
        if (gate != null) GateScanResult.Found(gate) else GateScanResult.NotFound
    }

    /** The gate's DeviceID, or null when nothing at ip answers as a gate. */
    private fun queryDeviceId(ip: String): Int? = try {
        client.newCall(Request.Builder().url("http://$ip:$port/sysparam").build()).execute().use { response ->
            if (!response.isSuccessful) null
            else gson.fromJson(response.body?.string(), GateSysParamResponse::class.java)?.info?.deviceId
        }
    } catch (_: Exception) {
        null
    }
}
