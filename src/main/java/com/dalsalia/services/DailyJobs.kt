package com.dalsalia.services

import android.content.Context
import com.dalsalia.hardware.octopus.OctopusReader
import com.dalsalia.hardware.octopus.OctopusReaderFactory
import com.dalsalia.hardware.octopus.SettleResult
import com.dalsalia.network.ApiService
import com.dalsalia.network.DeviceRecordReport
import com.dalsalia.utils.LocalStorage
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.flow.first

/**
 * Today's key ("yyyy-MM-dd") when a once-a-day job set for [time] ("HH:mm") is due in this minute
 * and [lastKey] shows it has not run today; null otherwise.
 */
fun dailyJobKey(time: String?, lastKey: String?, now: Calendar = Calendar.getInstance()): String? {
    if (time.isNullOrBlank()) return null
    val key = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now.time)
    val minute = SimpleDateFormat("HH:mm", Locale.US).format(now.time)
    return key.takeIf { minute == time.trim() && lastKey != key }
}

/**
 * The Octopus reader of the kiosk's selected vending group, for the jobs that run beside the
 * screens: the daily settlement and the server's commands.
 */
class SelectedGroupReader(
    private val context: Context,
    private val apiService: ApiService,
    private val localStorage: LocalStorage
) {
    /**
     * Loads the selected group for its port, connects its reader, runs [block] and disconnects. Fails
     * when no group is selected, the group is unknown or the reader does not connect.
     */
    suspend fun <T> use(storeId: String, block: suspend (OctopusReader) -> T): Result<T> {
        val groupId = localStorage.selectedVendingGroupId.first()
            ?: return Result.failure(Exception("No vending group selected"))
        val group = runCatching { apiService.getVendingGroups(storeId).body()?.groups }.getOrNull()
            ?.firstOrNull { it.id == groupId }
            ?: return Result.failure(Exception("Vending group $groupId not found"))
        val reader = OctopusReaderFactory.create(context, group.octopusPort)
        return try {
            reader.connect(group.octopusPort).getOrElse { return Result.failure(it) }
            Result.success(block(reader))
        } finally {
            reader.disconnect()
        }
    }

    /**
     * The daily settlement: settles the selected group's reader and reports the result to the
     * server as the group's device record.
     */
    suspend fun settleAndReport(storeId: String) {
        val groupId = localStorage.selectedVendingGroupId.first() ?: return
        val result = use(storeId) { it.settle() }
        val settled = result.getOrNull()
        val report = DeviceRecordReport(
            type = "octopus_settle",
            groupId = groupId,
            status = if (settled is SettleResult.Success) "success" else "fail",
            payload = settled?.let(::settlePayload)
                ?: mapOf("Message" to (result.exceptionOrNull()?.message ?: ""))
        )
        runCatching { apiService.reportDeviceRecord(storeId, report) }
    }
}

/** What a settlement gives, as the server is told it. */
fun settlePayload(result: SettleResult): Map<String, Any> = when (result) {
    is SettleResult.Success -> mapOf(
        "Date" to result.date, "Time" to result.time,
        "DeductCount" to result.deductCount, "DeductTotal" to result.deductTotal,
        "AddValueCount" to result.addValueCount, "AddValueTotal" to result.addValueTotal,
        "XFileName" to result.xfilename
    )
    is SettleResult.Fail -> mapOf("Message" to (result.message ?: ""))
    is SettleResult.Error -> mapOf("Message" to result.message)
    SettleResult.Cancelled -> mapOf("Message" to "Cancelled")
}
