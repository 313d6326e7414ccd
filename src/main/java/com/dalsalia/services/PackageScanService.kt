package com.dalsalia.services

import com.dalsalia.network.ApiService
import com.dalsalia.network.CreateScanRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Server-validated package scan: POST the tracking number to a `scan` station, then poll
 * the status endpoint until the scan reaches a terminal state. One attempt per second,
 * hard cap 60 attempts (~60s).
 */
class PackageScanService(
    private val apiService: ApiService
) {
    /**
     * Submits [orderNumber] as a scan and polls to completion. A rejected submit settles
     * into [ScanResult.ValidationError] (or [ScanErrorKind.CREATE_FAILED] without messages),
     * a terminal "failed" status into [ScanResult.RemoteError].
     */
    suspend fun scanWithPolling(
        storeId: String,
        stationId: Int,
        orderNumber: String
    ): ScanResult {
        return try {
            val start = apiService.createScan(storeId, stationId, CreateScanRequest(orderNumber))
            val started = start.body()
            // HTTP success alone is not enough; the body's own success flag must be true too.
            if (!start.isSuccessful || started == null || !started.success) {
                // A null body or null messages returns CREATE_FAILED through the elvis before any
                // ValidationError is built.
                return ScanResult.ValidationError(
                    started?.messages ?: return ScanResult.LocalError(ScanErrorKind.CREATE_FAILED)
                )
            }
            val recordId = started.recordId
            repeat(MAX_POLLS) {
                // Delaying first means the initial status check comes one second after create.
                delay(POLL_INTERVAL_MS)
                val status = apiService.getScanStatus(storeId, stationId, recordId)
                val statusData = status.body()
                // A non-success response or an unrecognised status each use up one of the
                // MAX_POLLS attempts.
                if (status.isSuccessful && statusData != null && statusData.success) {
                    val result = statusData.result
                    when (statusData.status) {
                        "completed" -> return ScanResult.Success(result)
                        "failed" -> return ScanResult.RemoteError(result)
                        // any other status - keep going until the cap
                    }
                }
                // a failed status request is treated like "still polling", so one flaky
                // poll doesn't give up early
            }
            // Reached only when none of the 60 polls saw completed or failed.
            ScanResult.LocalError(ScanErrorKind.TIMEOUT)
        } catch (e: CancellationException) {
            // don't swallow cancellation - only plain failures map to NETWORK_ERROR
            throw e
        } catch (e: Exception) {
            ScanResult.LocalError(ScanErrorKind.NETWORK_ERROR)
        }
    }

    private companion object {
        // ~1 poll/second for up to 60s
        const val MAX_POLLS = 60
        const val POLL_INTERVAL_MS = 1_000L
    }
}
